/*
 * Runs an Android VPN service that captures device traffic through a tun interface and relays each
 * IP packet to a remote server over UDP or TCP, framed and byte-masked; the server type stored in
 * shared preferences picks the transport. startVpnConnection reads the settings, gets the tunnel
 * address from the server, builds the interface and then starts worker threads. A sender reads
 * outgoing packets from the tun device, masks them and wraps them in a frame. A receiver scans
 * incoming bytes for frames whose magic header and tail check out, unmasks each payload and writes
 * it back to the tun device. The volatile running flag is the shared gate: workers poll it before
 * starting, and stopVpn clears it and closes every descriptor and socket so that blocked reads and
 * writes fail and the loops end. Status changes all go through updateStatus, which refreshes the
 * foreground notification, informs the VpnManager listener and runs a once-a-second timer that
 * disconnects after timeoutAt.
 */
package com.fenrerio.ylvpncorelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import vpn.proxy.AppUtils;
import vpn.proxy.GrowableBuffer;
import vpn.proxy.HttpProxy;
import vpn.proxy.IpPacketParser;
import vpn.proxy.VpnManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves the whole session; onCreate stores it in serviceInstance and in VpnManager,
 * so worker threads and outside code reach the same object and its shared fields.
 */
public class RVPNServer extends VpnService implements Handler.Callback {
    /**
     * Intent actions handled by onStartCommand; ACTION_STOP_TIMEOUT is also raised internally by
     * the timeout timer and gets its own high-importance notice in stopVpn.
     */
    public static final String ACTION_START = "com.zalvolio.lanlarex.RVPNServer.START";
    public static final String ACTION_RESTART = "com.zalvolio.lanlarex.RVPNServer.RESTART";
    public static final String ACTION_STOP = "com.zalvolio.lanlarex.RVPNServer.STOP";
    public static final String ACTION_STOP_TIMEOUT = "com.zalvolio.lanlarex.RVPNServer.STOP.Timeout";
    /**
     * Keys in the PREF_VPN_FILE preferences that startVpnConnection and runTunConnection read; a
     * server type of 0 selects the UDP path and 1 the TCP path.
     */
    public static final String PREF_SERVER_IP = "Setting_Server_Ip";
    public static final String PREF_SERVER_PORT = "Setting_Server_Port";
    public static final String PREF_SERVER_TYPE = "VPNSetting_Server_Type";
    public static final String PREF_SERVER_FINAL = "VPNSetting_Server_Final";
    public static final String PREF_DNS = "VPNSetting_DNS";
    public static final String PREF_VPN_FILE = "Setting_VPN";
    public static final String PREF_SPEED_LIMIT = "VPNSetting_SP";
    /**
     * MTU given to the tun builder, and also the size of the buffer each tun read fills, so one
     * read returns at most one 1500-byte packet.
     */
    public static final int TUN_MTU = 1500;
    /**
     * Upper bound accepted for a frame's length field, and the fixed slot size used by
     * runTcpReceiveLoop and readTunStreamLoop, which treat the stream as back-to-back 1550-byte
     * slots.
     */
    private static final int MAX_PACKET_SIZE = 1550;
    private static final int HTTP_BUFFER_SIZE = 20000;
    private static final long CONNECT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Static, so shared by every instance; the logging thread in startVpnConnection prints it
     * scaled by MAX_PACKET_SIZE and zeroes it each second.
     */
    private static int speedBytes = 0;
    private static String LOG_TAG = "VPN";
    /**
     * Receive throttle shared by all receive loops: above zero, a loop sleeps 200 ms once more
     * than speedLimit/4 frames arrive within 250 ms. Overwritten from PREF_SPEED_LIMIT on each
     * connect; 0 or less turns the check off.
     */
    private static int speedLimit = 200;

    /**
     * Activity opened when the notification is tapped; while it is null, showNotification keeps
     * whatever contentIntent an earlier call built, which may itself be null.
     */
    public Class<?> mainActivityClass = null;
    private ArrayList<byte[]> cachedPackets = new ArrayList<byte[]>();
    private ArrayList<byte[]> pendingPackets = new ArrayList<byte[]>();
    public FileDescriptor inputDescriptor = new FileDescriptor();
    public FileOutputStream outputStream = null;
    public FileInputStream inputStream = null;
    public FileDescriptor outputDescriptor = new FileDescriptor();
    /**
     * Length in milliseconds of the last connected session; set when the status moves from
     * Connected to DisConnected and reset to 0 on each connect.
     */
    public long connectedDuration = 0;
    /**
     * Deadline in epoch seconds, compared with currentTimeMillis()/1000 by the timeout timer; 0
     * turns the timeout off, and updateStatus resets it to 0 on No_Connect and DisConnected.
     */
    public long timeoutAt = 0;
    /**
     * Reset on each Connected status; the senders add whole frame sizes, including magic, length,
     * client id and tail.
     */
    public long sentBytes = 0;
    /**
     * Added only by selectTcpChannel and runUdpReceiveLoop, as the unmasked payload bytes written
     * to the tun device.
     */
    public long receivedBytes = 0;
    // 可供app端获取
    public VpnStatus status = VpnStatus.VPNStatu_No_Connect;
    public int packetCount = 0;
    /**
     * Set to this in onCreate; the worker threads call protect, the VPN Builder and the receive
     * loops through it.
     */
    private RVPNServer serviceInstance;
    /**
     * Volatile so that the value set on the connect thread and cleared in stopVpn is seen by every
     * worker; it becomes true only after the tun interface has been established.
     */
    private volatile boolean running;
    /**
     * Two random bytes written after the length field of every outgoing tun frame; regenerated on
     * each connect.
     */
    private byte[] clientId = null;
    /**
     * Read size for the HTTP reader; frames and bodies whose declared size exceeds twice this
     * value (40960 bytes) are rejected.
     */
    private int bufferSize = 20 * 1024;
    private Handler handler;
    /**
     * Tun interface returned by establish(); null before that and after stopVpn. runTunConnection
     * polls it to learn when the interface exists.
     */
    private ParcelFileDescriptor tunDescriptor;
    /**
     * Destination of UDP data frames in runUdpSender; the port comes from PREF_SERVER_PORT, not
     * from the random port used for the address request.
     */
    private String serverIp = "";
    private String serverFinal = "";
    private int serverPort = 0;
    /**
     * Address assigned by the server, kept as text and used as the tun address with prefix 24;
     * requestTunIpFromServer sets it on the UDP path and runTunConnection on the TCP path.
     */
    private String tunIp;
    /**
     * Opened on the tun descriptor by a sender thread and shared with the receive loops, which
     * write unmasked packets into it.
     */
    private FileOutputStream tunOutput;
    private DatagramSocket udpSocket;
    /**
     * Blocking during the address exchange in runTunConnection, non-blocking once selectTcpChannel
     * registers it with a selector; both threads use it at the same time.
     */
    private SocketChannel tcpChannel;
    private SocketChannel httpChannel;
    private GrowableBuffer httpBuffer = new GrowableBuffer(HTTP_BUFFER_SIZE);
    /**
     * Chooses between the tun path and the HTTP path once the interface is up; set to VPNType_Tun
     * on every connect.
     */
    private VpnType vpnType;
    private long connectStartTime = System.currentTimeMillis();
    /**
     * Polls timeoutAt once a second while connected; replaced on each Connected status and
     * cancelled by stopVpn.
     */
    private Timer timeoutTimer = null;
    private PendingIntent contentIntent;

    /**
     * Receive loop for the TCP server type. It waits on a selector, reads up to 155000 bytes and
     * scans them byte by byte for frames made of an 8-byte header magic, a 2-byte little-endian
     * length L, L-18 payload bytes and an 8-byte tail magic. It unmasks each valid payload and
     * writes it to the tun device. A partial frame at the end of a read is copied to lastdata and
     * placed in front of the next read. End of stream or a read error calls stopVpn.
     */
    private void selectTcpChannel() {
        try {
            long startingtime = System.currentTimeMillis();
            Selector selector = Selector.open();
            // Non-blocking mode is required before register; from here on the sender in
            // runTunConnection shares the channel in this mode.
            tcpChannel.configureBlocking(false);
            tcpChannel.register(selector, SelectionKey.OP_READ);
            boolean hasdata = false;
            byte[] lastdata = null;
            int count = 0;

            // The expression equals running; it is checked only after each select returns.
            while (running & true) {
                int n = selector.select();
                if (n == 0) {
                    continue;
                }
                // 得到已选择键集
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {

                    SelectionKey key = it.next();
                    if (key.isReadable()) {
                        SocketChannel channel = (SocketChannel) (key
                                .channel());
                        ByteBuffer datas = ByteBuffer.allocate(155000);
                        int available;

                        try {

                            // Reassembly: the stashed tail of the previous read goes first, so 30
                            // stashed bytes plus 1000 new ones give a 1030-byte buffer that is
                            // scanned from offset 0.
                            if (hasdata && lastdata != null && lastdata.length > 0) {  // 上一次扫描数据包不够，继续读取
                                ByteBuffer remaining = ByteBuffer
                                        .allocate(155000);

                                int readsize = channel.read(remaining);
                                // A return of -1 means the server closed the stream.
                                if (readsize < 0) {
                                    Log.e(LOG_TAG, "读取socket失败，");
                                    stopVpn(ACTION_STOP);
                                    return;
                                }

                                available = lastdata.length + readsize;
                                byte[] totaldata = new byte[available];
                                System.arraycopy(lastdata, 0, totaldata, 0,
                                        lastdata.length);
                                System.arraycopy(remaining.array(), 0, totaldata,
                                        0 + lastdata.length, readsize);
                                // The wrapped buffer starts at position 0, which the rewind below
                                // keeps.
                                datas = ByteBuffer.wrap(totaldata);
                                hasdata = false;
                                lastdata = null;

                            } else {

                                // A fresh read fills datas from position 0 and leaves the position
                                // at the end; the rewind below moves it back to 0 before scanning.
                                available = tcpChannel.read(datas);

                                if (available < 0) {
                                    Log.e(LOG_TAG, "读取socket失败，");
                                    stopVpn(ACTION_STOP);
                                    return;
                                } else {
                                    Log.i(LOG_TAG, "读取socket " + available + " 字节");
                                }

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopVpn(ACTION_STOP);
                            it.remove();
                            continue;
                        }

                        // A zero-byte read leaves nothing to scan.
                        if (available <= 0) {
                            continue;
                        }

                        // 直到读取数据解析完
                        datas.rewind();
                        // At the start of each step pos equals datas.position(). Each branch
                        // either sets the position to pos+1, consuming one byte to resync, or to
                        // the end of a frame with pos one byte behind, so pos++ lands on the next
                        // candidate.
                        for (int pos = 0; pos < available; pos++) {
                            int bytesLeft = available - pos;

                            // 剩余数据不足，留到下一次读取后再解析
                            if (bytesLeft < 40) {
                                byte[] packetBuffer = new byte[bytesLeft];
                                System.arraycopy(datas.array(), pos,
                                        packetBuffer, 0, packetBuffer.length);
                                hasdata = true;
                                lastdata = packetBuffer;
                                break;
                            }

                            byte[] header = new byte[8];
                            byte[] tail = new byte[8];
                            byte[] lengthBytes = new byte[2];
                            int packtsize = 0;
                            datas.get(header, 0, 8);
                            datas.get(lengthBytes, 0, 2);
                            // The length counts the whole frame: 10 bytes of magic and length, the
                            // payload and 8 bytes of tail, so 78 means a 60-byte payload.
                            packtsize = AppUtils
                                    .bytesToShortLE(lengthBytes);

                            if (isHeaderMagicChecked(header, 8)) {
                                if (packtsize > 0
                                        && packtsize <= MAX_PACKET_SIZE) { // 大小合法，正常解析
                                    // A valid header whose frame runs past this read is stashed
                                    // from its first byte, and scanning stops until the selector
                                    // reports more data.
                                    if (bytesLeft < packtsize) {
                                        Log
                                                .i(LOG_TAG,
                                                        "！！！！剩余数据小于数据包长度，将读取更多数据，数据包大小"
                                                                + packtsize + " 当前剩余" + bytesLeft);
                                        byte[] packetBuffer = new byte[bytesLeft];
                                        System.arraycopy(datas.array(), pos,
                                                packetBuffer, 0, packetBuffer.length);
                                        hasdata = true;
                                        lastdata = packetBuffer;
                                        // 返回while循环，从选择器等待数据
                                        break;
                                    }

                                    // Payload length is the declared length minus 18 (8 header, 2
                                    // length, 8 tail).
                                    packtsize = packtsize - 18;

                                    byte[] content = new byte[packtsize];

                                    datas.get(content, 0, packtsize);
                                    datas.get(tail, 0, 8);
                                    if (isTailMagic(tail, 8)) {
                                        /**
                                         * 解除掩码，再转发到tun设备
                                         */
                                        unmaskBytes(content, packtsize);
                                        try {

                                            tunOutput.write(content, 0, packtsize);
                                            receivedBytes += packtsize;

                                            // 游标移到尾部的最后一个字节
                                            pos = datas.position() - 1;

                                            // 限速
                                            if (speedLimit > 0) {
                                                count++;

                                                // With speedLimit 200 the 51st frame of a window
                                                // checks the clock; if that window began at most 250
                                                // ms ago the thread sleeps 200 ms. Either way a new
                                                // window starts and the count resets.
                                                if (count > (speedLimit / 4)) {


                                                    long elapsedMs = System.currentTimeMillis() - startingtime;
                                                    if (elapsedMs <= 250) {
                                                        Thread.sleep(200);
                                                        Log.e("TCP",
                                                                "限速！！！！！！");
                                                    }
                                                    startingtime = System.currentTimeMillis();


                                                    count = 0;
                                                }
                                            }


                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Log.e(LOG_TAG, "！！！！匹配尾部失败！！！！");

                                        // On a tail mismatch only the first byte of the candidate
                                        // is consumed, so a frame that starts inside the rejected
                                        // bytes can still be found.
                                        datas.position(pos + 1);// 只使用其中一个字节
                                    }

                                } else {

                                    if (packtsize <= 0) {
                                        Log.e("TCP",
                                                "ip数据包长度不对,为0");
                                    }
                                    if (packtsize > MAX_PACKET_SIZE) {
                                        Log.e("TCP",
                                                "ip数据包长度不对,太大，超出1550");
                                    }
                                    // A declared length outside 1..1550 is treated like a failed
                                    // header: skip one byte and keep scanning.
                                    datas.position(pos + 1);// 只使用其中一个字节

                                }
                            } else {
                                datas.position(pos + 1); // 只用到一个字节
                            }

                        }
                    }
                    // 当前键已处理，需将其移除
                    it.remove();
                }
            }
        } catch (Exception e) {

            // Any other exception, such as one from the selector or the sleep, ends the loop
            // without stopping the VPN.
            e.printStackTrace();

        }
    }

    /**
     * Alternative TCP receive loop that treats the stream as fixed 1550-byte slots with one frame
     * at the start of each. It reads until the byte total is a multiple of 1550, parses each slot
     * with the same header, length, tail and mask rules, and writes the payload to the tun device.
     * No partial data is kept between reads. IO errors call stopVpn, and the loop runs while
     * running is true.
     */
    private void runTcpReceiveLoop() {
        try {

            ByteBuffer packetBuffer;
            /* 循环接收数据 */
            int bytesRead = 0;
            long startingtime = System.currentTimeMillis();
            int count = 0;
            while (running) {
                // The buffer holds exactly one slot, so each pass handles at most one frame.
                packetBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE);

                try {

                    bytesRead = this.tcpChannel.read(packetBuffer);

                    if (bytesRead > 0) {
                        int sum = bytesRead;
                        // Reads until the total reaches a slot boundary; for example 600 bytes and
                        // then 950 complete one slot.
                        while (sum % MAX_PACKET_SIZE > 0) {
                            bytesRead = this.tcpChannel.read(packetBuffer);
                            sum += bytesRead;
                        }
                        bytesRead = sum;
                    } else {
                        bytesRead = 0;
                    }
                    byte[] databuffer = packetBuffer.array();

                    // Number of whole slots; 0 when the read returned nothing.
                    int packetcount = bytesRead / MAX_PACKET_SIZE; // 数据包数量
                    Log.e("TCP", "-------------------接收到 " + packetcount + " 个数据包");

                    // 限速
                    if (speedLimit > 0) {
                        // The throttle here counts slots, not individual frames found by scanning.
                        count += packetcount;

                        if (count > (speedLimit / 4)) {


                            long elapsedMs = System.currentTimeMillis() - startingtime;
                            if (elapsedMs <= 250) {
                                Thread.sleep(200);
                                Log.e("TCP",
                                        "限速！！！！！！");
                            }
                            startingtime = System.currentTimeMillis();


                            count = 0;
                        }
                    }
                    for (int index = 0; index < packetcount; index++) {
                        byte[] dataBuffer = new byte[MAX_PACKET_SIZE];
                        System.arraycopy(databuffer, index * MAX_PACKET_SIZE, dataBuffer, 0, MAX_PACKET_SIZE);
                        ByteBuffer datas = ByteBuffer.wrap(dataBuffer);


                        byte[] header = new byte[8];
                        byte[] tail = new byte[8];
                        byte[] lengthBytes = new byte[2];
                        int packtsize = 0;
                        datas.get(header, 0, 8);
                        datas.get(lengthBytes, 0, 2);
                        packtsize = AppUtils
                                .bytesToShortLE(lengthBytes);
                        if (packtsize <= 0 || packtsize > MAX_PACKET_SIZE) {
                            Log.e("TCP", "查出头部，但ip数据包长度不对");
                        }
                        if (isHeaderMagicChecked(header, 8)) {
                            if (packtsize <= 0 || packtsize > MAX_PACKET_SIZE) {
                                Log.e("TCP", "查出头部，但ip数据包长度不对");
                            }
                            packtsize = packtsize - 18;
                            byte[] content = new byte[packtsize];
                            datas.get(content, 0, packtsize);
                            datas.get(tail, 0, 8);
                            if (isTailMagic(tail, 8)) {
                                Log.d("TCP", "扫描出一个ip数据包");

                                /**
                                 * 解除掩码，再转发到tun设备
                                 */
                                unmaskBytes(content, packtsize);
                                try {

                                    tunOutput.write(content, 0, packtsize);

                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("TCP", "没有找到尾部");
                            }
                        } else {

                            Log.e("TCP", "!!!!!!!!!!!!!!!!!!!!!没有找到头部");
                        }
                    }

                } catch (IOException e) {

                    stopVpn(ACTION_STOP);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            stopVpn(ACTION_STOP);

            e.printStackTrace();
        }

    }

    /**
     * UDP receive loop in which each datagram holds one frame starting at offset 0. It checks the
     * header magic, bounds the length, slices the payload, checks the tail, unmasks the payload
     * and writes it to the tun device, with the same throttle as the TCP loops. The loop ends only
     * when receive throws: 100 seconds of silence calls stopVpn, and a socket closed by stopVpn
     * ends it with a printed trace.
     */
    private void runUdpReceiveLoop() {
        // 从连接接收到数据，每个UDP包是一个封装的ip数据包
        try {

            int buffersize = MAX_PACKET_SIZE; // a full-size IP packet with its 18 bytes of frame
            byte[] databuffer;
            /* 循环接收数据 */

            int count = 0;
            DatagramPacket packet;
            long startingtime = System.currentTimeMillis();
            // There is no running check here; the loop ends only through an exception from
            // receive.
            while (true) {

                databuffer = new byte[buffersize];
                packet = new DatagramPacket(databuffer, buffersize);
                // The value is in milliseconds. Silence that long raises SocketTimeoutException,
                // which escapes the inner try and reaches the outer handler.
                this.udpSocket.setSoTimeout(100000);
                this.udpSocket.receive(packet);
                // getData returns the whole 1550-byte array rather than just the received bytes,
                // so the parse relies on the length field.
                databuffer = packet.getData();
                ByteBuffer buffer = ByteBuffer.wrap(databuffer);
                if (databuffer.length <= 0) {
                    continue;
                }
                try {
                    byte[] header = new byte[8];
                    byte[] tail = new byte[8];
                    byte[] lengthBytes = new byte[2];
                    int packtsize = 0;
                    // 找到数据包头部和尾部
                    buffer.get(header, 0, 8);
                    buffer.get(lengthBytes, 0, 2);
                    packtsize = AppUtils
                            .bytesToShortLE(lengthBytes);
                    Log.i("VPN", "Recv data " + packtsize);

                    // 是否与头部魔术数字匹配,如果匹配则尝试解析尾部
                    if (isHeaderMagicChecked(header, 8)) {
                        // The declared length is bounded to 1..1550 before it sizes the payload
                        // array.
                        if (packtsize <= 0 || packtsize > MAX_PACKET_SIZE) {
                            if (packtsize <= 0) {
                                Log.e("TCP", "ip数据包长度不对,为0");
                            }
                            if (packtsize > MAX_PACKET_SIZE) {
                                Log.e("TCP", "ip数据包长度不对,太大，超出1550");
                            }
                            continue;
                        }
                        // 数据包正确，正常读取
                        // 总长度减去头部10字节和尾部8字节
                        byte[] content = new byte[packtsize = packtsize - 18];
                        buffer.get(content, 0, packtsize);
                        // 拷贝8字节
                        buffer.get(tail, 0, 8);
                        // 解析尾部
                        if (isTailMagic(tail, 8)) {
                            /**
                             * 解除掩码，再转发到tun设备
                             */
                            unmaskBytes(content, packtsize);

                            try {
                                tunOutput.write(content, 0, packtsize);
                                receivedBytes += packtsize;


                                // 限速
                                if (speedLimit > 0) {
                                    count++;

                                    if (count > (speedLimit / 4)) {


                                        long elapsedMs = System.currentTimeMillis() - startingtime;
                                        if (elapsedMs <= 250) {
                                            Thread.sleep(200);
                                            Log.e("TCP",
                                                    "限速！！！！！！");
                                        }
                                        startingtime = System.currentTimeMillis();


                                        count = 0;
                                    }
                                }


                            } catch (IOException e) {
                                e.printStackTrace();

                            }


                        } else {
                            Log.e(LOG_TAG, "！！！！匹配尾部失败！！！！");
                        }
                    } else {
                        Log.e(LOG_TAG, "！！！！匹配头部失败！！！！" + ",index ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopVpn(ACTION_STOP);
                }
            }

        } catch (SocketTimeoutException e) {
            stopVpn(ACTION_STOP); // nothing from the server for 100 seconds
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server over UDP for the tunnel address. It sends a masked GET_TUN_IP request,
     * adding the final server address after a newline when serverType is 1 and that address is
     * non-empty. It then waits up to 3 seconds for one reply, unmasks the received bytes and
     * returns them as a string. A failure or timeout is logged and the request is tried once more;
     * after two failures the method returns null.
     */
    private String requestTunIpFromServer(String serverip, int port,
                                          int serverType, String serverFinalIp) {

        for (int tryCount = 2; tryCount > 0; tryCount--) {
            try {
                /* 创建UDP套接字 */
                DatagramSocket socket = new DatagramSocket();

                // The trailing NUL is part of the bytes sent.
                byte[] getipdata = "GET_TUN_IP\0".getBytes();
                if (serverType == 1) {
                    if (serverFinalIp != null && serverFinalIp.length() > 0) {
                        getipdata = ("GET_TUN_IP\n" + serverFinalIp + "\0").getBytes();
                    }
                }
                // 掩码
                maskBytes(getipdata, getipdata.length);
                /* 创建数据包实例 */
                DatagramPacket output = new DatagramPacket(getipdata, getipdata.length, InetAddress.getByName(serverip), port);
                /* 将数据发送出去 */
                socket.send(output);
                byte[] buffer = new byte[1500];

                /* UDP数据包实例 */
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The timeout is set after the send; the receive below throws after 3 seconds of
                // silence, which counts as one failed try.
                socket.setSoTimeout(3000);
                /* 接收服务器返回的数据包 */
                socket.receive(packet);
                buffer = packet.getData();
                if (buffer.length > 0) {
                    // Only the received length is unmasked and turned into text; the rest of the
                    // 1500-byte buffer is ignored.
                    unmaskBytes(buffer, packet.getLength());
                    return new String(buffer, 0, packet.getLength());
                } else {
                    continue;
                }
            } catch (Exception e) {

                Log.e("VPN", "分配ip失败，接收超时或者异常");

            }

        }
        return null;
    }

    /**
     * Starts the connect sequence on a new thread and a one-second speed logger on another. The
     * connect thread closes any old tun descriptor and reads the settings. Type 0 requests the
     * address over UDP and opens the UDP data socket; type 1 opens a protected TCP channel and
     * lets runTunConnection fetch the address. The thread then builds the tun interface, sets
     * running, reports Connected and, for type 0, starts the UDP sender and receiver. A failure
     * along the way calls stopVpn or sets a failure status.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startVpnConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (tunDescriptor != null) {
                        tunDescriptor.close();

                    }
                    // Reported before any network work, so listeners see the attempt start.
                    updateStatus(VpnStatus.VPNStatu_No_Connecting);
                    SharedPreferences sharedPref = getSharedPreferences(
                            PREF_VPN_FILE, Context.MODE_PRIVATE);
                    String ip = sharedPref.getString(PREF_SERVER_IP, "");
                    serverIp = ip;
                    int port = sharedPref.getInt(PREF_SERVER_PORT, 0);
                    serverPort = port;
                    // The speed limit is refreshed from settings on every connect, defaulting to
                    // 200.
                    speedLimit = sharedPref.getInt(PREF_SPEED_LIMIT, 200);
                    String dns = sharedPref.getString(PREF_DNS, "8.8.8.8");

                    String serverfinal = sharedPref.getString(
                            PREF_SERVER_FINAL,
                            "");
                    serverFinal = serverfinal;

                    vpnType = VpnType.VPNType_Tun;

                    DatagramSocket vpnSocket = null;
                    clientId = generateClientId();
                    int type = sharedPref.getInt(PREF_SERVER_TYPE, 0);
                    // type为0时通过UDP获取分配的ip
                    if (vpnType == VpnType.VPNType_Tun) {
                        if (type == 0) {
                            Log.i("VPN", "Will Connect " + ip);
                            Random r = new Random((new Date()).getTime());
                            // Address requests on the UDP path go to a random port from 2000 to
                            // 2099. For example, nextInt -1234567 gives 1234567 % 100 + 2000 =
                            // 2067. Data frames later go to PREF_SERVER_PORT instead.
                            int udpPort = Math.abs(r.nextInt()) % 100 + 2000;

                            String returnTunIp = requestTunIpFromServer(ip, udpPort, type, serverfinal);

                            if (returnTunIp == null) {
                                Log.e("TUN", "分配ip失败，退出");
                                // No address after two tries: the status shows the failure and the
                                // thread ends without stopVpn.
                                updateStatus(VpnStatus.VPNStatu_Failed_Assing_ip_failed);
                                return;
                            }
                            tunIp = returnTunIp;
                            vpnSocket = new DatagramSocket();
                            udpSocket = vpnSocket;
                        } else if (type == 1) {
                            tcpChannel = SocketChannel.open();
                            // Protecting before connect keeps the channel's own traffic out of the
                            // tunnel, so frames are not routed back into the VPN.
                            serviceInstance.protect(tcpChannel.socket());
                            // Blocking connect; a refused or unreachable server throws, and the
                            // catch below calls stopVpn.
                            tcpChannel.connect(new InetSocketAddress(ip, port));
                        }

                    }


                    // Neither transport exists when the type is neither 0 nor 1.
                    if (vpnSocket == null && tcpChannel == null) {
                        stopVpn(ACTION_STOP);
                        return;
                    }
                    // 保护VPN 协议的套接字不通过VPN，避免进入无限循环
                    if (vpnSocket != null && !serviceInstance.protect(vpnSocket)) {
                        Log.e("HTTP", "protect vpn socket failed!!");
                    }


                    // TCP path: runTunConnection sends the address request on its own thread while
                    // this thread polls tunIp once a second. It gives up after 11 failed checks,
                    // about 10 seconds, then queues the selector to start once running is set.
                    if (type == 1) {

                        runTunConnection();

                        // 等待获取分配的ip
                        int count = 0;
                        while (true) {
                            if (tunIp != null && tunIp.length() != 0) {
                                break;
                            } else {
                                count++;
                            }
                            if (count > 10) {
                                break;
                            }
                            Thread.sleep(1000);
                        }
                        startTcpSelectorWhenRunning();
                    }


                    // The interface cannot be built without an assigned address.
                    if (tunIp == null) {
                        stopVpn(ACTION_STOP);
                        return;
                    }


                    RVPNServer.Builder builder = serviceInstance.new Builder();
                    builder.setMtu(TUN_MTU);

                    // A /24 around the assigned address, a default route that sends all IPv4
                    // traffic into the tunnel and the configured DNS; this app is excluded so its
                    // own sockets bypass the tunnel.
                    builder.addAddress(tunIp, 24)
                            .addRoute("0.0.0.0", 0)
                            .addDnsServer(dns)
                            .addDisallowedApplication(getPackageName());
                    // establish returns null when the app lacks VPN permission, so that case tears
                    // down here.
                    tunDescriptor = builder.establish();
                    if (tunDescriptor == null) {
                        stopVpn(ACTION_STOP);
                        return;
                    }
                    // Setting running releases the thread waiting in startTcpSelectorWhenRunning
                    // or startUdpReceiverWhenRunning.
                    running = true;
                    updateStatus(VpnStatus.VPNStatu_Connected);
                    if (vpnType == VpnType.VPNType_HTTP) {
                        runHttpReader();
                    } else {
                        // Only type 0 starts its workers here; the type 1 workers were started
                        // above.
                        if(type==0){
                            runUdpSender();
                            startUdpReceiverWhenRunning();
                        }
                    }

                } catch (Exception ex) {
                    stopVpn(ACTION_STOP);
                    ex.printStackTrace();

                }
            }
        }).start();

        // Speed logger: once a second while running, it logs a rate and the cache size, then
        // zeroes speedBytes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {

                        Thread.sleep(1000);

                        // speedBytes is multiplied by MAX_PACKET_SIZE and divided by 1000 for the
                        // logged figure.
                        Log.d("TCP:", "当前速度为 " + speedBytes * MAX_PACKET_SIZE / 1000 + "/KB");
                        Log.d("TCP:", "当前缓存 " + cachedPackets.size() + "个包");

                        speedBytes = 0;

                    }

                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds one HTTP-mode frame for a proxy session: an 8-byte header magic, a 4-byte
     * little-endian total length, 2-byte source and destination ports, a 2-byte host length, the
     * host, a 4-byte request length, the request bytes and an 8-byte tail magic. For a 5-character
     * host and a 100-byte request the total is 30 + 5 + 100 = 135. The frame is returned unmasked,
     * and callers mask the whole frame before writing it.
     */
    private byte[] encodeHttpPacket(HttpProxy.Session session, byte packetType) {
        int packetlen = 8 + 4 + 2 + 2 + 2 + session.host.length() + 4
                + session.lastRequest.length + 8;
        byte[] packlen = AppUtils
                .intToBytesLE(packetlen);
        byte[] headmg = generateHeaderMagic();
        byte[] tailmg = generateFooterMagic();
        byte[] srcPort = AppUtils
                .shortToBytesLE(session.srcPort);
        byte[] dstPort = AppUtils
                .shortToBytesLE(session.dstPort);
        byte[] hostlen = AppUtils
                .shortToBytesLE((short) session.host.length());
        byte[] reqLen = AppUtils
                .intToBytesLE(session.lastRequest.length);

        byte[] abpacket = new byte[packetlen];
        System.arraycopy(headmg, 0, abpacket, 0, headmg.length);
        int ind = 0;
        ind += headmg.length;

        System.arraycopy(packlen, 0, abpacket, ind, 4);
        ind += 4;

        System.arraycopy(srcPort, 0, abpacket, ind, 2);
        ind += 2;

        System.arraycopy(dstPort, 0, abpacket, ind, 2);
        ind += 2;

        System.arraycopy(hostlen, 0, abpacket, ind, 2);
        ind += 2;

        System.arraycopy(session.host.getBytes(), 0, abpacket, ind,
                session.host.length());
        ind += session.host.length();

        System.arraycopy(reqLen, 0, abpacket, ind, 4);
        ind += 4;

        System.arraycopy(session.lastRequest, 0, abpacket, ind,
                session.lastRequest.length);
        ind += session.lastRequest.length;

        System
                .arraycopy(tailmg, 0, abpacket, ind,
                        tailmg.length);
        return abpacket;

    }


    // 随机生成2字节的客户端标识
    private byte[] generateClientId() {

        byte[] cid = new byte[2];
        for (int i = 0; i < cid.length; i++) {
            Random r = new Random();
            // nextInt(255) yields 0..254, so neither id byte is ever 0xFF.
            int a = r.nextInt(255);

            cid[i] = (byte) a;

        }
        return cid;
    }

    /**
     * 随机生成头部魔术字节，每个字节是前一个右移一位
     *
     * @return
     */
    private byte[] generateHeaderMagic() {

        Random r = new Random();
        // The 0..99 seed itself is never sent; only the chain derived from it is.
        int a = r.nextInt(100);
        byte aa = (byte) a;
        byte[] heads = new byte[8];
        for (int i = 0; i < 8; i++) {

            // The shift is arithmetic. From 40 the bytes are 20, 10, 5, 2, 1, then 0 is replaced
            // by -128 (0x80), then -64 and -32. isHeaderMagicChecked accepts exactly this kind of
            // chain.
            byte bb = (byte) (aa >> 1);
            if (bb == 0) {
                bb = (byte) 128;
            }
            heads[i] = bb;
            aa = bb;

        }
        return heads;
    }

    /**
     * Builds the 8-byte tail: each byte is the previous one shifted left one bit and cut to a
     * byte, with 0 replaced by 1. From seed 3 the bytes are 6, 12, 24, 48, 96, -64 (0xC0), -128
     * (0x80), and then 0 becomes 1. isTailMagic checks the same chain.
     */
    private byte[] generateFooterMagic() {


        Random r = new Random();
        byte aa = (byte) r.nextInt(100);

        byte[] tails = new byte[8];
        for (int i = 0; i < 8; i++) {

            byte bb = (byte) (aa << 1);
            if (bb == 0) {
                bb = (byte) 1;
            }
            tails[i] = bb;
            aa = bb;

        }
        return tails;
    }

    /**
     * Eight bytes rising by 2 from a random start of 0..199, each cut to a byte; start 10 gives
     * 12, 14 up to 26, while start 199 gives 201, stored as -55, then -53 and so on.
     */
    private byte[] generateSequenceBytes() {

        Random r = new Random();
        int a = r.nextInt(200);
        byte[] seq = new byte[8];
        for (int i = 0; i < 8; i++) {
            a += 2;

            seq[i] = (byte) a;

        }
        return seq;
    }

    @Override
    public void onCreate() {
        // Published before any start command is handled, so threads started later can use
        // serviceInstance.
        serviceInstance = this;
        VpnManager.getInstance().setServer(serviceInstance);
    }

    /**
     * Dispatches on the intent action. A null intent, as on a sticky restart, reports
     * Server_Start_Failed. Stop actions tear down, and both of these paths return
     * START_NOT_STICKY. START and RESTART begin a connect and return START_STICKY, and RESTART
     * first tears down with "reconnect" so that DisConnected is not reported before the new
     * attempt.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            updateStatus(VpnStatus.VPNStatu_Server_Start_Failed);
            stopForeground(true);
            return START_NOT_STICKY;
        }

        if (intent != null && (ACTION_STOP.equals(intent.getAction())
                || ACTION_STOP_TIMEOUT.equals(intent.getAction()))) {
            stopVpn(intent.getAction());
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(ACTION_START)) {
            startVpnConnection();
            return START_STICKY;
        } else if (intent.getAction().equals(ACTION_RESTART)) {
            stopVpn("reconnect");
            startVpnConnection();
            return START_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown also runs when the system destroys the service, so the tunnel and sockets do
        // not outlive it.
        stopVpn(ACTION_STOP);
        stopForeground(true);
    }

    @Override
    public void onRevoke() {
        // Called when VPN permission is withdrawn, for example when another VPN app takes over;
        // the session is torn down at once.
        super.onRevoke();
        stopVpn(ACTION_STOP);
    }

    /**
     * The single place where status changes. Leaving Connected for DisConnected records the
     * session length and posts "Disconnected", and No_Connect or DisConnected clear timeoutAt.
     * Each change goes to the VpnManager listener and, when a handler is set, to a message whose
     * arg1 is the enum ordinal. Entering Connected resets the counters and start time, posts
     * "Connected" and restarts the timeout timer.
     */
    private void updateStatus(VpnStatus st) {
        if (st == VpnStatus.VPNStatu_DisConnected
                && status == VpnStatus.VPNStatu_Connected) {
            connectedDuration = System.currentTimeMillis() - connectStartTime;
            showNotification("Disconnected", NotificationManager.IMPORTANCE_LOW);
        }

        if (st == VpnStatus.VPNStatu_No_Connect
                || st == VpnStatus.VPNStatu_DisConnected) {
            timeoutAt = 0;
        }
        status = st;
        if (VpnManager.getInstance().statusListener != null) {
            VpnManager.getInstance().statusListener.onStatusChanged(st);
        }
        if (st == VpnStatus.VPNStatu_Connected) {
            sentBytes = 0;
            receivedBytes = 0;
            connectedDuration = 0;
            connectStartTime = System.currentTimeMillis();
            showNotification("Connected", NotificationManager.IMPORTANCE_LOW);

            // Any timer from an earlier session is cancelled so only one ticks.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            if (timeoutTimer == null) {
                timeoutTimer = new Timer();
                // Ticks every second from now. Once the current epoch second passes a positive
                // timeoutAt, the timer cancels itself and stops with ACTION_STOP_TIMEOUT;
                // timeoutAt set to now + 60 disconnects just over 60 seconds later.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        long seconds = System.currentTimeMillis() / 1000;
                        long deadline = timeoutAt;
                        if (seconds > deadline && deadline > 0) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                            //超时了，断开
                            stopVpn(ACTION_STOP_TIMEOUT);
                        }
                    }
                }, 0, 1000);
            }

        }
        if (handler != null) {
            Message message = new Message();
            // Receivers decode arg1 by ordinal, so reordering VpnStatus changes what they see.
            message.arg1 = st.ordinal();
            handler.sendMessage(message);
        }
    }

    private void runTcpSelector() {
        // Called by the waiting thread in startTcpSelectorWhenRunning; it blocks until the
        // selector loop returns.
        selectTcpChannel();
    }

    /**
     * Creates the HttpProxy once and starts it on a new thread. Its listener frames each non-empty
     * request chunk with encodeHttpPacket, masks it and writes it to the server over httpChannel,
     * adding the written count to the session. onStarted tears the VPN down with ACTION_STOP.
     */
    private void startHttpProxy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (httpProxy == null) {
                    httpProxy = new HttpProxy();
                }
                httpProxy.start(new HttpProxy.Listener() {
                    @Override
                    public void onStarted() {
                        stopVpn(ACTION_STOP);
                    }

                    @Override
                    public void onSessionCreated(HttpProxy.Session session) {
                        try {
                            // An empty request sends nothing.
                            if (session.lastRequest.length > 0) {
                                // 数据包装
                                Log.i("HTTP",
                                        "------------------------------收到客户端请求消息 长度:" + session.lastRequest.length + " " +
                                                new String(session.lastRequest));
                                byte[] appendPacket = encodeHttpPacket(session, (byte) 0);

                                if (appendPacket.length > 0) {

                                    // 执行掩码
                                    maskBytes(appendPacket, appendPacket.length);
                                    ByteBuffer packetbuffer = ByteBuffer.wrap(appendPacket);
                                    // A single write; whatever the channel accepts is added to the
                                    // session's sent total.
                                    int written = httpChannel.write(packetbuffer);
                                    if (written < 0) {
                                        Log.e("HTTP", "VPN服务器断开了！！！");
                                    } else {
                                        session.bytesSentToServer += written;
                                        Log.i("HTTP", "发送VPN服务器 " + written + " 总共发送" + session.bytesSentToServer + " 从app端收到源数据大小 " + session.bytesFromClient);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.e("HTTP", "VPN服务器断开了！！！");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSessionClosed(HttpProxy.Session session) {

                        Log.e("HTTP", "");
                    }

                    @Override
                    public void onDataReceived(HttpProxy.Session session) {
                        try {
                            if (session.lastRequest.length > 0) {
                                // 数据包装
                                Log.i("HTTP",
                                        "------------------------------收到客户端持续数据 长度:" + session.lastRequest.length + " " + new String(session.lastRequest));
                                byte[] appendPacket = encodeHttpPacket(session, (byte) 0);

                                if (appendPacket.length > 0) {

                                    // 执行掩码
                                    maskBytes(appendPacket, appendPacket.length);

                                    ByteBuffer packetbuffer = ByteBuffer.wrap(appendPacket);

                                    int written = httpChannel.write(packetbuffer);
                                    if (written < 0) {
                                        Log.e("HTTP", "VPN服务器断开了！！！");
                                    } else {
                                        session.bytesSentToServer += written;
                                        Log.i("HTTP", "发送VPN服务器 " + written + " 总共发送" + session.bytesSentToServer + " 从app端收到源数据大小 " + session.bytesFromClient);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.e("HTTP", "VPN服务器断开了！！！");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * HTTP-mode receive loop on its own thread. It waits for running, then reads from httpChannel,
     * unmasks everything gathered and scans for frames in the encodeHttpPacket layout. Each
     * response body goes to httpProxy.writeToClient with the ports and host from its frame. An
     * incomplete frame at the end is re-masked and kept with a count of missing bytes, so the next
     * pass reads that many, joins them on and unmasks the whole buffer once. End of stream calls
     * stopVpn.
     */
    private void runHttpReader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once a second until the interface is up.
                while (!running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    int bytesRead;
                    byte[] leftover = null;
                    int bytesMissing = 0;
                    while (running) {
                        GrowableBuffer databuffer = new GrowableBuffer(bufferSize);
                        ByteBuffer datas = ByteBuffer.allocate(bufferSize);

                        // Continuation pass: reads at most bytesMissing bytes to join onto the
                        // kept bytes.
                        if (leftover != null && leftover.length > 0 && bytesMissing > 0) // 有剩余的数据，先读到一起
                        {

                            ByteBuffer remaining = ByteBuffer
                                    .allocate(bytesMissing);

                            bytesRead = httpChannel.read(remaining);

                            if (bytesRead > 0) {
                                databuffer.append(leftover, leftover.length);
                                databuffer.append(remaining.array(), bytesRead);

                                // Still short: 100 missing with 40 read leaves 60 missing, and the
                                // joined bytes, still masked, become the new leftover before any
                                // scan.
                                if (bytesMissing > bytesRead) {
                                    bytesMissing = bytesMissing - bytesRead;
                                    leftover = databuffer.copyRange(0, databuffer.size);
                                    Log.i("HTTP", "--再次接受数据不够，还需要继续");
                                    continue;
                                } else {
                                    leftover = null;
                                    bytesMissing = 0;
                                }
                            } else {
                                Log.e("HTTP", "服务器断开！！！！！！！！！！！");
                            }

                        } else {

                            bytesRead = httpChannel
                                    .read(datas);

                            if (bytesRead > 0) {
                                databuffer.append(datas.array(), bytesRead);
                            }
                        }

                        // End of stream stops the VPN; running is then false, so the loop exits at
                        // its next check.
                        if (bytesRead < 0) {
                            Log.e("HTTP", "VPN服务器断开！！！！！！！！！！");
                            stopVpn(ACTION_STOP);
                            continue;
                        }


                        byte[] resultBuffer = databuffer.getData();

                        // Unmasked in place in the array from getData, limited to size bytes;
                        // leftover bytes are masked again before being kept.
                        unmaskBytes(resultBuffer, databuffer.size);

                        int realSize = databuffer.size;
                        for (int i = 0; i < realSize; i++) {

                            int bytesLeft = realSize - i;
                            // Fewer than 16 bytes are not scanned but kept, and bytesMissing is
                            // set so the next read brings the count up to 16; 10 bytes left ask
                            // for 6 more.
                            if (bytesLeft < 16) {

                                byte[] rest = new byte[bytesLeft];
                                System.arraycopy(resultBuffer, i, rest, 0, bytesLeft);

                                // 重新掩码，下次读取后统一解除
                                maskBytes(rest, bytesLeft);


                                leftover = rest;
                                bytesMissing = 16 - bytesLeft;
                                break;
                            }

                            if (bytesLeft >= 16) {

                                byte[] magic = new byte[8]; // 头部匹配数字
                                System.arraycopy(resultBuffer, i, magic, 0, 8);
                                int offset = i + 8; // 跳过匹配数字的头部

                                // 取出头部，长度
                                if (isHeaderMagic(magic)) {

                                    byte[] lengthBytes = new byte[4];
                                    System
                                            .arraycopy(resultBuffer, offset, lengthBytes, 0, 4);
                                    int packetSize = AppUtils
                                            .bytesToIntLE(lengthBytes);
                                    offset += 4;// 跳过长度标识

                                    Log.i("HTTP", "解析数据包长度应该为 " + packetSize + " 剩下 " + bytesLeft);
                                    // The declared frame size must lie in 0..40960, twice
                                    // bufferSize; otherwise the rest of this buffer is dropped.
                                    if (packetSize > bufferSize * 2 || packetSize < 0) {
                                        Log.e("HTTP", "ERROR！！！！数据包太大！！！！！！！！！！ " + packetSize);
                                        break;
                                    }

                                    // The frame is longer than what remains, so it is kept from
                                    // its first byte and the difference is requested; packetSize
                                    // 500 with 320 left asks for 180 more.
                                    if (bytesLeft < packetSize) {
                                        Log.i("HTTP", "---------数据包不完整，接受更多数据");

                                        byte[] rest = new byte[bytesLeft];
                                        System.arraycopy(resultBuffer, i, rest, 0,
                                                bytesLeft);

                                        // 重新掩码，下次读取后统一解除
                                        maskBytes(rest, bytesLeft);

                                        leftover = rest;

                                        bytesMissing = packetSize - bytesLeft;
                                        break;
                                    }
                                    byte[] portbytes = new byte[2];
                                    byte[] portbytes2 = new byte[2];
                                    byte[] hostlenbytes = new byte[2];
                                    System.arraycopy(resultBuffer, offset, portbytes, 0, 2);
                                    offset += 2;
                                    short localPort = AppUtils
                                            .bytesToShortLE(portbytes);

                                    System.arraycopy(resultBuffer, offset, portbytes2, 0, 2);
                                    offset += 2;
                                    short remotePort = AppUtils
                                            .bytesToShortLE(portbytes2);

                                    System.arraycopy(resultBuffer, offset, hostlenbytes, 0, 2);
                                    short host_len = AppUtils
                                            .bytesToShortLE(hostlenbytes);
                                    offset += 2;

                                    byte[] domainbytes = new byte[host_len];
                                    System.arraycopy(resultBuffer, offset, domainbytes, 0,
                                            host_len);
                                    offset += host_len;// 跳过域名

                                    byte[] hRespLenbytes = new byte[4];

                                    System.arraycopy(resultBuffer, offset, hRespLenbytes, 0, 4);
                                    offset += 4;

                                    int hRespSize = AppUtils
                                            .bytesToIntLE(hRespLenbytes);
                                    // The body length gets the same 0..40960 bound.
                                    if (hRespSize > bufferSize * 2 || hRespSize < 0) {
                                        Log.e("HTTP", "不合法的http长度，太大");
                                        break;
                                    }
                                    // The tail sits right after the body.
                                    int tailOffset = offset + hRespSize;
                                    // The log preview covers at most 200 bytes of the body.
                                    int len = 200;
                                    byte[] preview = new byte[200];
                                    if (hRespSize <= 200) {
                                        len = hRespSize;
                                    }
                                    System.arraycopy(resultBuffer, offset, preview, 0, len);

                                    Log.i("HTTP", "----------服务器响应内容长度 " + hRespSize + " bytes  "
                                            + new String(preview));

                                    byte[] tail = new byte[8];
                                    System
                                            .arraycopy(resultBuffer, tailOffset, tail, 0, 8);

                                    if (isTailMagic(tail, 8)) {
                                        Log.i("HTTP", "扫描到一个http包");
                                        // The body is passed as an offset and length into the
                                        // unmasked buffer. The first port field goes in as
                                        // localPort and the second as remotePort.
                                        httpProxy.writeToClient(resultBuffer,
                                                offset, hRespSize,
                                                remotePort, localPort, domainbytes);

                                        // Moves i to the frame's last byte so the loop's i++ lands
                                        // on the next frame; a 135-byte frame at i = 0 sets i to
                                        // 134.
                                        i += packetSize - 1; // 将游标置于整个包的最后一个字节
                                        bytesMissing = 0;
                                        leftover = null;
                                    } else {
                                        // On a bad tail or header, the scan moves one byte ahead
                                        // and tries again.
                                        Log.e("HTTP", "ERROR!!!!!!!!!尾部解析失败！！，错误数据包 ,host " +
                                                new String(domainbytes));
                                    }

                                } else {
                                    Log.e("HTTP", "ERROR！！！！！！！！！！！！！！头部扫描失败");
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("HTTP",
                            "VPN服务器主动断开！！！！");
                    stopVpn(ACTION_STOP);
                }
            }
        }).start();
    }

    /**
     * Starts a thread that polls running once a second and runs the TCP selector loop as soon as
     * it is true; the thread ends when that loop returns, and until then it keeps polling.
     */
    private void startTcpSelectorWhenRunning() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    if (running == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {

                        serviceInstance.runTcpSelector();
                        break;

                    }
                }
            }
        }).start();

    }

    /**
     * 等待连接建立后启动UDP接收
     */
    private void startUdpReceiverWhenRunning() {
        // Same wait-then-run pattern for the UDP receive loop; the thread ends when
        // runUdpReceiveLoop returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    if (running == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        serviceInstance.runUdpReceiveLoop();
                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * 异步获取分配的ip并开启TCP发送线程
     */
    private void runTunConnection() {
        // Sender thread for the TCP server type that also fetches the tunnel address. It switches
        // the channel to blocking, sends the masked GET_TUN_IP request with the final server
        // address and takes one read as the reply, unmasking it into tunIp for the polling connect
        // thread. It then waits up to 5 seconds for the interface. While running, it frames each
        // outgoing tun packet with magic, length, client id and tail and writes it to tcpChannel.
        // IO errors set ReadSendData_Failed and stop the VPN.
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void run() {

                try {

                    SharedPreferences sharedPref = getSharedPreferences(
                            PREF_VPN_FILE, Context.MODE_PRIVATE);

                    int servertype = sharedPref.getInt(PREF_SERVER_TYPE, 0);
                    if (servertype == 1) {
                        if (tcpChannel != null) {
                            // Blocking mode is needed for the single request and reply below;
                            // selectTcpChannel later switches the channel to non-blocking.
                            tcpChannel.configureBlocking(true);// 阻塞读取
                            // 使用TCP得出获取分配的ip
                            String getipStr = "GET_TUN_IP\n" + sharedPref.getString(
                                    PREF_SERVER_FINAL, "") + "\0";
                            byte[] getipdata = getipStr.getBytes();
                            maskBytes(getipdata, getipdata.length);

                            ByteBuffer packetbuffer = ByteBuffer.wrap(getipdata);

                            int byteCount = tcpChannel.write(packetbuffer);
                            if (byteCount > 0) {

                                ByteBuffer recvdatas = ByteBuffer.allocate(155000);
                                // One read is taken as the whole reply, and its length bounds both
                                // the unmask and the string.
                                byteCount = tcpChannel.read(recvdatas);
                                if (byteCount < 0) {
                                    Log.e(LOG_TAG, "获取ip失败");
                                    updateStatus(VpnStatus.VPNStatu_Failed_Assing_ip_failed);
                                    return;
                                }
                                byte[] recv = recvdatas.array();
                                unmaskBytes(recv, byteCount);

                                String ipStr = new String(recv, 0, byteCount);
                                Log.e(LOG_TAG, "获取分配的ip " + ipStr);
                                // The reply text is used as is, with no trimming, so the server's
                                // reply must be exactly the address.
                                tunIp = ipStr;


                            }
                        }
                    }
                    int count = 0;
                    // Up to five one-second waits while startVpnConnection, having seen tunIp,
                    // establishes the interface.
                    while (tunDescriptor == null && count < 5) {
                        count++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The interface never appeared: report it, tear down and leave the foreground
                    // state.
                    if (tunDescriptor == null) {
                        updateStatus(VpnStatus.VPNStatu_Server_Start_Failed);
                        stopVpn(ACTION_STOP);
                        stopForeground(true);
                        return;
                    }

                    FileInputStream tunInput = new FileInputStream(
                            tunDescriptor.getFileDescriptor());
                    tunOutput = new FileOutputStream(tunDescriptor.getFileDescriptor());
                    IpPacketParser parser = new IpPacketParser();
                    byte[] tunBuffer = new byte[TUN_MTU];
                    while (running) {


                        // Each read returns one outgoing packet from the tun device.
                        int n = tunInput.read(tunBuffer);// 从tun设备读取外发的数据包
                        if (n > 0) {
                            // A null result from the parser drops this read.
                            IpPacketParser.ParsedPacket parsedPacket = parser.parsePacket(tunBuffer, n);
                            if (parsedPacket != null && tcpChannel != null) {

                                // Masking happens in place on the parsed packet bytes, before they
                                // are copied into the frame.
                                maskBytes(parsedPacket.packet, parsedPacket.totalLength);
                                int length = parsedPacket.totalLength;
                                byte[] headmg = generateHeaderMagic();
                                byte[] tailmg = generateFooterMagic();

                                // Frame length is the payload plus 8 header, 2 length, 2 client id
                                // and 8 tail bytes. A 60-byte packet gives an 80-byte frame, and
                                // 80 is also the value written in the length field.
                                int packetlen = (short) (length + 18 + 2);


                                byte[] packlen = AppUtils
                                        .shortToBytesLE((short) packetlen);

                                byte[] temp = new byte[packetlen];
                                int ind = 0;


                                System.arraycopy(headmg, 0, temp, ind, 8);

                                ind += 8;

                                System.arraycopy(packlen, 0, temp, ind, 2);
                                ind += 2;

                                System.arraycopy(clientId, 0, temp, ind, 2);
                                ind += 2;


                                System.arraycopy(parsedPacket.packet, 0, temp, ind, length);
                                ind += length;

                                System.arraycopy(tailmg, 0, temp, ind, 8);


                                if (length + 20 > 0) {// 返回的数据长度大于0
                                    ByteBuffer out = ByteBuffer.wrap(temp);
                                    int written = 0;
                                    while (out.hasRemaining()) { // the channel is non-blocking: write until the whole frame is out
                                        written += tcpChannel.write(out);
                                    }

                                    // Counts the whole frame.
                                    sentBytes += written;

                                }
                            }

                        }


                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(VpnStatus.VPNStatu_Failed_ReadSendData_Failed);
                    stopVpn(ACTION_STOP);
                }

            }
        }).start();
    }

    /**
     * 异步开启发送线程
     */
    private void runUdpSender() {
        // Sender thread for the UDP server type. It reads each outgoing packet from the tun
        // device, masks it, wraps it in the same frame as the TCP sender and sends it as one
        // datagram to serverIp:serverPort. It opens tunOutput, which the UDP receive loop writes
        // to, so it must run after the interface exists. The loop has no running check; the first
        // exception, such as a failed read on the descriptor closed by stopVpn, ends it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInputStream tunInput = new FileInputStream(
                        tunDescriptor.getFileDescriptor());
                tunOutput = new FileOutputStream(tunDescriptor.getFileDescriptor());
                IpPacketParser parser = new IpPacketParser();
                byte[] tunBuffer = new byte[TUN_MTU];
                while (true) {
                    DatagramPacket packet;
                    try {
                        int n = tunInput.read(tunBuffer);// 从tun设备读取外发的数据包
                        if (n > 0) {
                            IpPacketParser.ParsedPacket parsedPacket = parser.parsePacket(tunBuffer, n);
                            if (parsedPacket != null && udpSocket != null) {

                                maskBytes(parsedPacket.packet, parsedPacket.totalLength);
                                int length = parsedPacket.totalLength;
                                byte[] headmg = generateHeaderMagic();
                                byte[] tailmg = generateFooterMagic();
                                // The same length rule as the TCP sender: a 60-byte packet makes
                                // an 80-byte datagram.
                                int packetlen = (short) (length + 18 + 2);
                                byte[] packlen = AppUtils
                                        .shortToBytesLE((short) packetlen);

                                byte[] temp = new byte[packetlen];
                                int ind = 0;


                                System.arraycopy(headmg, 0, temp, ind, 8);

                                ind += 8;

                                System.arraycopy(packlen, 0, temp, ind, 2);
                                ind += 2;

                                System.arraycopy(clientId, 0, temp, ind, 2);
                                ind += 2;

                                System.arraycopy(parsedPacket.packet, 0, temp, ind, length);
                                ind += length;

                                System.arraycopy(tailmg, 0, temp, ind, 8);
                                ind += 8;


                                if (ind > 0) {// 返回的数据长度大于0
                                    // serverIp is resolved with InetAddress.getByName on every
                                    // send.
                                    packet = new DatagramPacket(temp, ind,
                                            InetAddress.getByName(serverIp),
                                            serverPort);
                                    udpSocket.send(packet);
                                    sentBytes += ind;

                                    String desc = ("发送" + (ind) + " bytes");
                                    Log.d(LOG_TAG, desc);

                                }
                            }

                        }
                    } catch (Exception e) {

                        Log.i("VPN", e.toString());
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the foreground notification with id 1, replacing any earlier one. Low importance uses
     * the "R VPN" channel and high uses "R VPN Important"; any other value leaves the channel id
     * empty. On Android O and later the channel is created or updated on every call. The title and
     * icons come from VpnManager and the text from info.
     */
    private void showNotification(String info, int importance) {
        String id = "";
        if (importance == NotificationManager.IMPORTANCE_LOW) {
            id = "R VPN";
        }
        if (importance == NotificationManager.IMPORTANCE_HIGH) {
            id = "R VPN Important";
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, id, importance);
            mChannel.enableLights(true);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(getApplicationContext(), id);
        } else {
            builder = new Notification.Builder(this.getApplicationContext());
        }
        if (mainActivityClass != null) {
            // contentIntent stays in the field, so later calls made without an activity class
            // reuse it.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, mainActivityClass),
                    PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(VpnManager.getInstance().statusText)
                .setLargeIcon(VpnManager.getInstance().notificationBitmap)
                .setColor(Color.parseColor("#072363"))
                .setContentText(info);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder.setSmallIcon(VpnManager.getInstance().notificationIcon);
        }

        Notification noti = builder.build();
        // The default sound plays on each post, whatever the importance.
        noti.defaults = Notification.DEFAULT_SOUND;
        startForeground(1, noti);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Returns false for every message, so none is consumed here.
        return false;
    }

    /**
     * Created by startHttpProxy, fed response bodies by runHttpReader, and stopped and cleared by
     * stopVpn.
     */
    public HttpProxy httpProxy = null;

    /**
     * Tears the session down; many threads call it, often more than once for one disconnect.
     * Notices for ACTION_STOP and ACTION_STOP_TIMEOUT appear only while running is still true, so
     * later calls from failing workers add none. It then clears running, cancels the timer, closes
     * and nulls the tun descriptor, channels, UDP socket and proxy, and reports DisConnected
     * unless the action is "reconnect".
     */
    public void stopVpn(String action) {
        try {

            if (running == true) {
                if (action.equals(ACTION_STOP)) {
                    String info = "Tap To Connect";
                    showNotification(info, NotificationManager.IMPORTANCE_LOW);

                }
                if (action.equals(ACTION_STOP_TIMEOUT)) {
                    updateStatus(VpnStatus.VPNStatu_DisConnected); // its "Disconnected" notice first, so this one stays
                    String info = "VPN disconnected due to no connection time";
                    showNotification(info, NotificationManager.IMPORTANCE_HIGH);
                }
            }

            // Cleared before closing, so workers that fail on the closed descriptors see running
            // as false.
            running = false;
            try {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }


                if (tunDescriptor != null) {

                    // Closing the tun descriptor makes pending tun reads fail, which ends the
                    // sender threads.
                    tunDescriptor.close();
                    tunDescriptor = null;
                }
                if (tcpChannel != null) {
                    tcpChannel.close();
                    tcpChannel = null;
                }
                if (httpChannel != null) {
                    httpChannel.close();
                    httpChannel = null;
                }
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
                if (httpProxy != null) {
                    httpProxy.stop();
                    httpProxy = null;
                }
                // RESTART passes "reconnect" so the status goes from the old session straight to
                // Connecting without a DisConnected step.
                if (!action.equals("reconnect")) {
                    updateStatus(VpnStatus.VPNStatu_DisConnected);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e1) {

            e1.printStackTrace();
        }
    }

    /**
     * Static accessors that let outside code reach the timer, the magic builders and the address
     * request of a given instance.
     */
    public static Timer getTimeoutTimer(RVPNServer service) {
        return service.timeoutTimer;
    }

    public static Timer setTimeoutTimer(RVPNServer service, Timer timeoutTimer) {
        service.timeoutTimer = timeoutTimer;
        return timeoutTimer;
    }

    public static byte[] getHeaderMagic(RVPNServer service) {
        return service.generateHeaderMagic();
    }

    public static byte[] getFooterMagic(RVPNServer service) {
        return service.generateFooterMagic();
    }

    public static String requestTunIp(RVPNServer service, String ip, int port, int type,
                                      String serverfinal) {
        return service.requestTunIpFromServer(ip, port, type, serverfinal);
    }

    /**
     * Holds a byte array together with a count of its valid bytes.
     */
    public class PacketData {
        public byte[] data;
        public int length;
    }


    /**
     * Picks the transport style: tun frames over UDP or TCP, or HTTP session frames.
     */
    public enum VpnType {
        VPNType_HTTP,
        VPNType_Tun
    }

    /**
     * Failure states come from the connect path: Failed_Assing_ip_failed when no address arrives,
     * Failed_ReadSendData_Failed on TCP send errors, and Server_Start_Failed for a null intent or
     * an interface that never appears.
     */
    public enum VpnStatus {
        VPNStatu_No_Connect,
        VPNStatu_No_Connecting,
        VPNStatu_Connected,
        VPNStatu_Failed_Assing_ip_failed,
        VPNStatu_Failed_ReadSendData_Failed,
        VPNStatu_Failed_TCP_Failed,
        VPNStatu_DisConnected,
        VPNStatu_Server_Start_Failed,
    }


    /**
     * Reverses maskBytes in place on the first length bytes by subtracting 7 modulo 256; masked
     * 0x84 (-124) becomes -131, then 125 (0x7D).
     */
    public void unmaskBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int val = data[i];
            val = val - 7;
            if (val < 0) {
                val = 256 + val;
            }
            data[i] = (byte) val;
        }
    }

    /**
     * Adds 7 modulo 256, through the byte cast, to each of the first length bytes in place: 0x7D
     * (125) becomes 132, stored as 0x84 (-124), and 0xFF (-1) becomes 6. Outgoing payloads, HTTP
     * frames, address requests and probes all use this shift.
     */
    public void maskBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int val = data[i];
            val = val + 7;
            if (val > 255) {
                val = val - 256;
            }
            data[i] = (byte) val;
        }
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * 是否与尾部魔术匹配，每个字节应是前一个左移一位
     */
    public boolean isTailMagic(byte[] tails, int Size) {

        // Size must be 8, and each of the 7 neighbouring pairs must follow the left-shift rule of
        // generateFooterMagic. Any 8 bytes that form such a chain pass, whatever the first byte.
        if (Size != 8) {
            return false;
        }
        int match = 0;
        for (int i = 0; i < Size; i++) {
            byte toByte = tails[i];
            if (i != Size - 1) {
                byte bb = (byte) (toByte << 1);
                if (bb == 0) {
                    bb = (byte) 1;
                }
                if (tails[i + 1] == bb) {
                    match++;
                }
            }
        }
        return match == 7 ? true : false;
    }

    /**
     * The same right-shift check as isHeaderMagicChecked, using the array length instead of a size
     * argument; for an 8-byte array the two agree.
     */
    public boolean isHeaderMagic(byte[] heads) {
        if (heads.length != 8) {
            return false;
        }
        int match = 0;
        for (int i = 0; i < heads.length; i++) {
            byte toByte = heads[i];
            if (i != heads.length - 1) {
                byte bb = (byte) (toByte >> 1);
                if (bb == 0) {
                    bb = (byte) 128;
                }
                if (bb == heads[i + 1]) {
                    match++;
                }
            }
        }
        return match == 7 ? true : false;

    }

    /**
     * All 7 pairs must match: 20, 10, 5, 2, 1, -128, -64, -32 passes, while 20, 10, 6 fails at the
     * second pair because 10 >> 1 is 5.
     */
    public boolean isHeaderMagicChecked(byte[] heads, int Size) {
        if (Size != 8) {
            return false;
        }
        int match = 0;
        for (int i = 0; i < Size; i++) {
            byte toByte = heads[i];
            if (i != Size - 1) {
                byte bb = (byte) (toByte >> 1);
                if (bb == 0) {
                    bb = (byte) 128;
                }
                if (bb == heads[i + 1]) {
                    match++;
                }
            }
        }
        return match == 7 ? true : false;

    }

    /**
     * Reads from inputStream in fixed 1550-byte slots, as runTcpReceiveLoop does, and writes each
     * valid frame's unmasked payload to tunOutput; inputStream and tunOutput must be set before it
     * runs. The loop has no exit: IO errors are printed and the next read begins.
     */
    public void readTunStreamLoop() {
        int totalRead = 0;
        while (true) {
            // Room for 10000 slots, 15,500,000 bytes, allocated again on every pass.
            byte[] data = new byte[MAX_PACKET_SIZE * 10000];
            try {
                int bytesRead = inputStream.read(data, 0, data.length);
                if (bytesRead > 0) {
                    int sum = bytesRead;
                    // Tops up to the next slot boundary; reading 2000 bytes asks for 1100 more,
                    // making 3100, which is two slots.
                    while (sum % MAX_PACKET_SIZE > 0) {
                        int readsize = inputStream.read(data, sum, MAX_PACKET_SIZE - (sum % MAX_PACKET_SIZE));
                        sum += readsize;
                    }
                    totalRead = sum;
                } else {
                    totalRead = 0;
                }

                int packetcount = totalRead / MAX_PACKET_SIZE; // 数据包数量
                Log.e("TCP", "-------------------接收到 " + packetcount + " 个数据包");
                for (int index = 0; index < packetcount; index++) {
                    byte[] dataBuffer = new byte[MAX_PACKET_SIZE];
                    System.arraycopy(data, index * MAX_PACKET_SIZE, dataBuffer, 0, MAX_PACKET_SIZE);
                    ByteBuffer datas = ByteBuffer.wrap(dataBuffer);


                    byte[] header = new byte[8];
                    byte[] tail = new byte[8];
                    byte[] lengthBytes = new byte[2];
                    int packtsize = 0;
                    datas.get(header, 0, 8);
                    datas.get(lengthBytes, 0, 2);
                    packtsize = AppUtils
                            .bytesToShortLE(lengthBytes);
                    if (packtsize <= 0 || packtsize > MAX_PACKET_SIZE) {
                        Log.e("TCP", "查出头部，但ip数据包长度不对");
                    }
                    if (isHeaderMagicChecked(header, 8)) {
                        if (packtsize <= 0 || packtsize > MAX_PACKET_SIZE) {
                            Log.e("TCP", "查出头部，但ip数据包长度不对");
                        }
                        packtsize = packtsize - 18;
                        byte[] content = new byte[packtsize];
                        datas.get(content, 0, packtsize);
                        datas.get(tail, 0, 8);
                        if (isTailMagic(tail, 8)) {
                            Log.d("TCP", "扫描出一个ip数据包,原来ip包大小 " + packtsize + " bytes");

                            /**
                             * 解除掩码，再转发到tun设备
                             */
                            unmaskBytes(content, packtsize);
                            try {

                                tunOutput.write(content, 0, packtsize);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        } else {
                            Log.d("TCP", "没有找到尾部");
                        }
                    }
                }
            } catch (IOException e1) {

                e1.printStackTrace();
            }

        }

    }

    /**
     * 测速
     *
     * @return 平均毫秒数
     */
    public int measureLatency(String url, int serverType) {
        int total = 0;
        int count = 3;
        int answered = 0;

        // One port is chosen for all three probes: 2000..2099, or 3000..3099 when serverType is 1.
        int port = Math.abs(new Random((new Date()).getTime()).nextInt()) % 100 + 2000;

        if (serverType == 1) {
            port = Math.abs(new Random((new Date()).getTime()).nextInt()) % 100 + 3000;
        }

        while (count > 0) {
            count--;
            try {

                long starttime = System.currentTimeMillis();
                /* 创建UDP套接字 */
                DatagramSocket socket = new DatagramSocket();
                // The probe payload is masked like the other requests.
                byte[] getipdata = "TEST\0".getBytes();
                // 掩码
                maskBytes(getipdata, getipdata.length);
                /* 创建数据包实例 */
                DatagramPacket output = new DatagramPacket(
                        getipdata, getipdata.length, InetAddress.getByName(url),
                        port);
                /* 将数据发送出去 */
                socket.send(output);
                byte[] buffer = new byte[1500];

                /* UDP数据包实例 */
                DatagramPacket packet = new DatagramPacket(
                        buffer, buffer.length);
                // A probe with no reply within 1.5 s is a failure and is left out of the average.
                socket.setSoTimeout(1500);
                /* 接收服务器返回的数据包 */
                socket.receive(packet);
                buffer = packet.getData();
                // The time runs from before the socket is created until the reply arrives, so it
                // includes socket setup and the name lookup.
                if (buffer.length > 0) {
                    // 正确接收

                    total += (System.currentTimeMillis() - starttime);
                    answered++;
                } else {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("VPN", "测速失败，接收超时或者异常" + url + " " + e.toString());
            }

        }
        return answered > 0 ? total / answered : 0; // the average of the answered probes, 0 if none was
    }
}
