/*
 * Runs an Android VpnService that carries device traffic to a remote server over one TCP
 * connection. startVpn, on a worker thread, gets a tunnel address over UDP, connects and protects
 * the socket, and establishes a tun interface that routes all IPv4 traffic. It then starts two
 * threads: one frames each outgoing IP packet between generated 8-byte marker sequences and writes
 * it to the channel, and the other scans incoming bytes for such frames and writes their bodies to
 * the tun. An HTTP-proxy mode frames proxied request data the same way. Payloads are shifted by 7
 * per byte in each direction, and the volatile running flag, set after establish and cleared by
 * stopVpn, governs the worker loops.
 */
package com.zalvolio.lanlarex.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zalvolio.lanlarex.MainActivity;
import com.zalvolio.lanlarex.R;

import vpn.net.proxy.util.ByteUtil;
import vpn.net.proxy.util.DataBuffer;
import vpn.net.proxy.util.HttpProxyServer;
import vpn.net.proxy.util.PacketParser;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Also implements Handler.Callback, but handleMessage handles nothing. One instance holds the
 * whole session state in the fields below, and the worker threads started from startVpn read and
 * write these fields directly. Of all of them, only running is volatile.
 */
public class RVPNServer  extends VpnService implements Handler.Callback{
    /**
     * Used as the tun interface MTU and as the UDP receive buffer size in requestTunIp and
     * measureLatency. startTunWriter reads the tun with a literal 1500-byte buffer of the same
     * size.
     */
    public static final int MTU = 1500;
    /**
     * Preference file and keys read at the start of startVpn. The ports actually dialled do not
     * come from these settings; startVpn draws them at random from fixed ranges.
     */
    public static final String PREF_NAME = "Setting_VPN";
    public static final String PREF_SERVER_IP = "Setting_Server_Ip";
    public static final String PREF_SERVER_PORT = "Setting_Server_Port";
    public static final String PREF_DNS = "VPNSetting_DNS";
    public static final String PREF_RATE_LIMIT = "VPNSetting_SP";


    /**
     * Intent actions checked in onStartCommand. The two stop actions differ only in which
     * notification stopVpn shows when a running session ends.
     */
    public static final String ACTION_START = "com.zalvolio.lanlarex.RVPNServer.START";
    public static final String ACTION_STOP = "com.zalvolio.lanlarex.RVPNServer.STOP";
    public static final String ACTION_STOP_TIMEOUT = "com.zalvolio.lanlarex.RVPNServer.STOP.Timeout";

    /**
     * Chooses between tunnelling raw IP packets over tunChannel and forwarding requests through
     * the local HTTP proxy over httpChannel. startVpn assigns the value.
     */
    public enum VpnType
    {
        VPNType_HTTP,//http
        VPNType_Tun,//tcp/udp
    }
    private VpnType vpnType;

    /**
     * notifyStatus sends the ordinal in Message.arg1, so the declaration order is part of the
     * contract with the UI. Inserting or reordering constants changes the numbers the receiver
     * sees.
     */
    public enum VpnStatus
    {
        VPNStatu_No_Connect,  //没有连接
        VPNStatu_No_Connecting, //连接中

        VPNStatu_Connected,  //连接成功
        VPNStatu_Failed_Assing_ip_failed,//连接失败，分配ip失败
        VPNStatu_Failed_ReadSendData_Failed,//读取数据 或者发送发socket失败
        VPNStatu_Failed_TCP_Failed,//tcp连接失败
    }

    /**
     * Shared on/off switch for the worker loops. It is set true only after the tun interface is
     * established and cleared by stopVpn. Because it is volatile, other threads see the change
     * without synchronisation.
     */
    private volatile boolean running;
    /**
     * Closed by stopVpn. startTunWriter derives both the tun input stream and tunWriter from its
     * descriptor.
     */
    private ParcelFileDescriptor tunInterface;//tun文件描述符，java层有效
    /**
     * Assigned inside startTunWriter's thread. readTunSelector, readTunPackets and readTunStream
     * write recovered packets through it, so it has to exist before the first frame arrives.
     */
    private FileOutputStream tunWriter;//Tun文件描述符的写入流

    /**
     * Made non-blocking in startVpn after connecting. readTunSelector registers it with a
     * selector, and startTunWriter writes to it. httpChannel below stays blocking; the proxy
     * callbacks write to it and startHttpReader reads from it.
     */
    private SocketChannel tunChannel;//和远程服务器连接的socket
    private SocketChannel httpChannel;//和远程服务器连接的socket

    /**
     * Holds either the address returned by requestTunIp or, in HTTP mode, a fixed private address.
     * It is added to the interface with a /24 prefix.
     */
    private String tunAddress;//分配的内网地址
    /**
     * Set to this in onCreate. The worker thread in startVpn uses it to call protect and to create
     * the VpnService.Builder.
     */
    private RVPNServer instance;

    /**
     * Opens MainActivity when any notification built by showNotification is tapped.
     */
    private PendingIntent contentIntent;
    /**
     * Copied from MainActivity.statusHandler in onCreate. notifyStatus reads the static field
     * directly rather than this copy.
     */
    private Handler handler;

    /**
     * The speed-logging thread in startVpn reports its size once a second.
     */
    private ArrayList<byte[]> cachedPackets = new ArrayList<>();
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * Produced once per session by createRandomPair and copied into bytes 10 and 11 of each
     * outgoing tun frame.
     */
    private byte[] sessionKey = null;//随机生成的2个字节，ip方式下使用
    /**
     * Frame slot size. readTunPackets and readTunStream treat the stream as consecutive 1550-byte
     * slots. readTunSelector accepts frame lengths up to 1550, and each of its reads has room for
     * 100 slots, which is 155,000 bytes.
     */
    private final static int packetSize = 1550;
    private final static int defaultBufferSize = 20000;
    /**
     * 20,480 bytes. startHttpReader allocates its read buffer at this size and rejects declared
     * frame or body lengths above twice this value, 40,960.
     */
    private int bufferSize = 20*1024;
    /**
     * These resolve to plain millisecond counts: 100, 20,000 and 15,000.
     */
    private static final long pollIntervalMillis = TimeUnit.MILLISECONDS.toMillis(100);

    private static final long connectTimeoutMillis = TimeUnit.SECONDS.toMillis(20);

    private static final long idleTimeoutMillis = TimeUnit.SECONDS.toMillis(15);

    /**
     * Created lazily on startHttpProxy's thread, then stopped and set to null by stopVpn.
     * startHttpReader hands each parsed response to it.
     */
    public HttpProxyServer httpProxy = null;
    public FileDescriptor inputFileDescriptor = new FileDescriptor();
    public FileOutputStream outputStream = null;
    public FileInputStream inputStream = null;
    public FileDescriptor outputFileDescriptor = new FileDescriptor();

    private DataBuffer receiveBuffer = new DataBuffer(defaultBufferSize);

    public int counter = 0;

    /**
     * The logging thread resets it to zero each second and reports it as speed*1550/1000 KB; for
     * example, a value of 400 is logged as 620.
     */
    private static int speed = 0;

    private static String logTag = "VPN";
    /**
     * Loaded from preferences in startVpn. Because the field is static, the value carries over to
     * later sessions. A value of zero or less turns off throttling in both tun readers; with the
     * default of 200, the threshold is 200/4 = 50 frames per 250 ms window.
     */
    private static int rateLimit = 200;//限速：每秒大约允许处理的包数

    /**
     * Returns at once. All connection work runs on a new thread, because service callbacks run on
     * the main thread, where Android forbids network I/O. A second thread logs throughput once per
     * second while running stays true.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startVpn()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Sent before any network work. Each failure path below either reports its own
                    // status or stops the service.
                    notifyStatus(VpnStatus.VPNStatu_No_Connecting);
                    //读取配置，服务器ip和端口
                    SharedPreferences sp = getSharedPreferences(PREF_NAME, 0);
                    String serverIp = sp.getString(PREF_SERVER_IP,"");
                    sp.getInt(PREF_SERVER_PORT,0);
                    // Stored in the static field, so the readers in this session pick up the new
                    // value.
                    rateLimit = sp.getInt(PREF_RATE_LIMIT,200);
                    String dnsAddress = sp.getString(PREF_DNS,"8.8.8.8");

                    // Assigned unconditionally, so of the two type branches below, the tun branch
                    // is the one that runs.
                    vpnType = VpnType.VPNType_Tun;
                    // Generated before any frame is built, because startTunWriter copies it into
                    // every frame.
                    sessionKey = createRandomPair();
                    SocketChannel selectedChannel = null;
                    if(vpnType == VpnType.VPNType_Tun)
                    {
                        Log.i("VPN","Will Connect "+serverIp);
                        // Picks a UDP port in 2000–2099 by taking the absolute random value modulo
                        // 100 and adding 2000; for example, 1234567 gives 67 + 2000 = 2067.
                        int port = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 100 + 2000;

                        // A null result means all three UDP attempts in requestTunIp failed or
                        // timed out.
                        String ip = requestTunIp(serverIp,port);
                        if(ip == null)
                        {
                            Log.e("TUN", "分配ip失败，退出");
                            notifyStatus(VpnStatus.VPNStatu_Failed_Assing_ip_failed);
                            return;
                        }

                        //分配了内网ip后，需要立刻tcp建立一条连接，如果连接成功，则认为VPN连接成功
                        port = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 100 + 5000;
                        tunAddress = ip;
                        // The TCP port comes from 5000–5099 by the same formula.
                        // SocketChannel.open with an address connects in blocking mode, so on
                        // return the channel is connected, or an exception has already passed
                        // control to the catch below.
                        tunChannel = SocketChannel.open(new InetSocketAddress(serverIp, port));

                        // Switched to non-blocking only after the connect, because readTunSelector
                        // registers this channel with a Selector, which requires non-blocking
                        // mode. As a result, writes to it may send only part of a buffer.
                        tunChannel.configureBlocking(false);
                        selectedChannel = tunChannel;
                    }
                    if(vpnType == VpnType.VPNType_HTTP)
                    {
                        // HTTP mode uses ports 7000–7099 and a fixed interface address, and leaves
                        // the channel in blocking mode.
                        int port = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 100 + 7000;

                        httpChannel = SocketChannel.open(new InetSocketAddress(serverIp, port));
                        selectedChannel = httpChannel;
                        tunAddress = "10.0.0.2";

                        Log.d("HTTP", "run: New tcpSocket_http_proxy sk:"+httpChannel.socket());
                    }

                    // Reached only when neither type branch assigned a channel.
                    if(selectedChannel == null)
                    {
                        requestStop(RVPNServer.this, ACTION_STOP);
                        return;
                    }


                    // The counter is decremented before the check, so a channel that never
                    // connects gets 29 one-second sleeps, about 29 s, before the TCP failure
                    // status is sent and the service stops.
                    int count = 30; //30秒，连接超时时间
                    while(!selectedChannel.isConnected())
                    {
                        count--;
                        if(count <= 0)
                        {
                            //ui 提示 连接失败
                            notifyStatus(VpnStatus.VPNStatu_Failed_TCP_Failed);
                            requestStop(RVPNServer.this, ACTION_STOP);
                            return;
                        }
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }



                    // protect sends this socket's traffic outside the tunnel. Without it, once the
                    // default route below is installed, the tunnel's own packets would be routed
                    // back into the tun interface. A failure here is only logged.
                    if(!instance.protect(selectedChannel.socket()))
                    {
                        Log.e("HTTP", "protect vpn socket failed!!");
                    }

                    if(selectedChannel.isConnected())
                    {
                        // Puts the service in the foreground before the interface is established.
                        showNotification("Connected",NotificationManager.IMPORTANCE_LOW);

                        Builder builder = instance.new Builder();
                        builder.setMtu(MTU);
                        // Assigns the tunnel address with a /24 prefix, a default route that
                        // covers all IPv4 destinations, and the DNS server from preferences, which
                        // defaults to 8.8.8.8.
                        builder.addAddress(tunAddress, 24).addRoute("0.0.0.0", 0).addDnsServer(dnsAddress);

                        if(vpnType == VpnType.VPNType_HTTP)
                        {
                            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1",2222));
                            startHttpProxy();
                        }


                        //文件描述符
                        tunInterface = builder.establish();
                        // establish returns null when the app is not prepared for VPN use; in that
                        // case the session stops without sending a status.
                        if(tunInterface == null)
                        {
                            requestStop(RVPNServer.this, ACTION_STOP);
                            return;
                        }

                        // Must be set before the workers start. startTunWriter's loop tests the
                        // flag immediately and would exit if it were false. startTunThread and
                        // startHttpReader wait in one-second steps until it becomes true.
                        running = true;

                        //vpn完成
                        notifyStatus(VpnStatus.VPNStatu_Connected);

                        if(vpnType == VpnType.VPNType_HTTP)
                        {
                            startHttpReader();
                        }
                        else
                        {
                            // The writer thread assigns tunWriter, which the reader started next
                            // uses to write recovered packets.
                            startTunWriter();
                            startTunThread();
                        }

                    }
                    else
                    {
                        Log.e("VPN", "Connect server failed!!!!!");
                        requestStop(RVPNServer.this, ACTION_STOP);
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Any exception, such as an unresolved host or a refused connection, stops the
                    // service with ACTION_STOP. No failure status is sent from here.
                    requestStop(RVPNServer.this, ACTION_STOP);
                    e.printStackTrace();
                    return;
                }
            }
        }).start();

        // The throughput logger tests running before its first sleep, so it only loops if running
        // is already true when the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (RVPNServer.this.running)
                    {
                        Thread.sleep(1000);

                        Log.d("TCP:", "当前速度为 "+speed*1550/1000+"/KB");
                        Log.d("TCP:", "当前缓存 "+cachedPackets.size()+"个包");
                        speed = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //构建一个http数据包：头部8字节，包长度，源端口，目的端口，host长度，host，数据长度，数据，尾部8字节
    private byte[] buildPacket(HttpProxyServer.Connection tcpBuffer,byte headerByte)
    {
        // The fixed 30 bytes cover the 8-byte header, 4-byte total length, three 2-byte fields,
        // 4-byte data length and 8-byte trailer. For a 5-character host and 100 data bytes the
        // frame is 135 bytes: host at offset 18, data length at 23, data at 27 and trailer at 127.
        int packetLen = 30;

        packetLen += tcpBuffer.data.length;
        packetLen += tcpBuffer.host.length();

        byte[] packetLenBuf = ByteUtil.intToBytes(packetLen);
        // Header and trailer are new random sequences for every frame. The receiver recognises
        // them by their shift pattern, through isHttpHeader and isTrailer, not by fixed values.
        byte[] httpHeader = createRightShiftSeq();
        byte[] trailerByte = createLeftShiftSeq();

        byte[] httpSrcPort = ByteUtil.shortToBytes(tcpBuffer.sourcePort);
        byte[] httpDstPort = ByteUtil.shortToBytes(tcpBuffer.destPort);
        byte[] httpHostLen = ByteUtil.shortToBytes((short)tcpBuffer.host.length());
        byte[] httpPayloadLen = ByteUtil.intToBytes(tcpBuffer.data.length);

        byte[] result = new byte[packetLen];
        int startIdx = 0;
        System.arraycopy(httpHeader,0,result,startIdx,httpHeader.length);
        startIdx+=httpHeader.length;

        //包长度
        System.arraycopy(packetLenBuf,0,result,startIdx,4);
        startIdx+=4;

        System.arraycopy(httpSrcPort,0,result,startIdx,2);
        startIdx+=2;

        System.arraycopy(httpDstPort,0,result,startIdx,2);
        startIdx+=2;

        System.arraycopy(httpHostLen,0,result,startIdx,2);
        startIdx+=2;

        // Copies host.length() bytes of the encoded host, the same count written in the host
        // length field.
        System.arraycopy(tcpBuffer.host.getBytes(),0,result,startIdx,tcpBuffer.host.length());
        startIdx+=tcpBuffer.host.length();

        System.arraycopy(httpPayloadLen,0,result,startIdx,4);
        startIdx += 4;

        System.arraycopy(tcpBuffer.data,0,result,startIdx,tcpBuffer.data.length);
        startIdx+=tcpBuffer.data.length;

        System.arraycopy(trailerByte,0,result,startIdx,trailerByte.length);

        return result;

    }
    /**
     * Can be called from the UI path (onStartCommand, onRevoke, onDestroy) and from worker threads
     * through requestStop, and may run more than once per session. The channels and the proxy are
     * set to null after closing, so a repeated call skips them.
     */
    private void stopVpn(String stopAction)
    {
        try
        {
            //如果正在运行，也就是说，vpn连接成功后断开，则提示用户
            if(running)
            {
                // Only a session that was running gets a notification here: ACTION_STOP shows a
                // low-importance message and ACTION_STOP_TIMEOUT a high-importance one. A stop
                // before connecting shows none.
                if(stopAction.equals(ACTION_STOP))
                {
                    showNotification(getString(R.string.no_connect),NotificationManager.IMPORTANCE_LOW);
                }
                //超时，意味着网络连接不稳定，断开了
                if(stopAction.equals(ACTION_STOP_TIMEOUT))
                {
                    showNotification(getString(R.string.no_connect_timeout),NotificationManager.IMPORTANCE_HIGH);
                }
            }

            // Cleared first so each loop that polls the flag exits at its next check.
            running = false;

            notifyStatus(VpnStatus.VPNStatu_No_Connect);
            try
            {
                // The descriptor and channels are closed only after this one-second pause, so
                // workers still inside a read or write keep using open resources during that time.
                Thread.sleep(1000);

                if(tunInterface != null)
                    tunInterface.close();

                if(tunChannel != null)
                {
                    tunChannel.close();
                    tunChannel = null;
                }
                if(httpChannel != null)
                {
                    httpChannel.close();
                    httpChannel = null;
                }
                if(httpProxy != null)
                {
                    httpProxy.stop();
                    httpProxy = null;
                }

            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //显示前台通知，importance 为 2 时使用普通通道，为 4 时使用重要通道
    private void showNotification(String text, int importance)
    {
        // Maps importance to a channel id: IMPORTANCE_LOW and IMPORTANCE_HIGH each get their own
        // id, and any other value gets an empty id. On API 26 and later the channel is created on
        // every call, but Android keeps an existing channel's importance, so each id keeps the
        // importance it was first created with.
        String channelId;
        if(importance == NotificationManager.IMPORTANCE_LOW)
            channelId = "LightVPN";
        else
            channelId = "";
        if(importance == NotificationManager.IMPORTANCE_HIGH)
            channelId = "LightVPN Important";

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            channel.enableLights(true);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(getApplicationContext(), channelId);
        }
        else
        {
            // Below API 26 there are no channels, and the importance argument has no effect.
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.noti)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(Color.parseColor("#EAA935")).setContentText(text);
        Notification notification = builder.build();
        // Setting defaults to DEFAULT_SOUND makes the notification play the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        // Uses the fixed id 1, so each call replaces the current foreground notification instead
        // of adding another.
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        // Runs before onStartCommand, so instance, contentIntent and handler are already set when
        // startVpn's thread uses them.
        instance = this;
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        handler = MainActivity.statusHandler;
    }
    @Override
    public void onDestroy()
    {
        // Tears the session down with the ordinary stop action, then removes the foreground
        // notification.
        stopVpn(ACTION_STOP);
        stopForeground(true);
    }
    @Override
    public boolean handleMessage(@NonNull Message msg)
    {
        // Returning false marks the message as not handled; this callback does no work.
        return false;
    }

    /**
     * The system calls this when the VPN permission is revoked, for example when another VPN takes
     * over. The session is then stopped in the same way as a normal stop.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();

        stopVpn(ACTION_STOP);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The two literals equal ACTION_STOP and ACTION_STOP_TIMEOUT. Any other intent starts a
        // new session, including the null intent the system delivers when it restarts a sticky
        // service.
        if(intent!= null&&("com.zalvolio.lanlarex.RVPNServer.STOP".equals(intent.getAction())
                || "com.zalvolio.lanlarex.RVPNServer.STOP.Timeout".equals(intent.getAction())))
        {
            stopVpn(intent.getAction());
            // Not sticky, so the system does not recreate the service after a requested stop.
            return Service.START_NOT_STICKY;
        }

        startVpn();
        // Sticky: if the process is killed, the system recreates the service and calls this method
        // with a null intent, which leads back to startVpn.
        return Service.START_STICKY;
    }

    //随机生成2个字节
    private byte[] createRandomPair()
    {
        // nextInt(255) returns 0–254, so each key byte takes one of 255 values; for example, 200
        // is stored as the signed byte -56.
        byte[] byteShift = new byte[2];
        for (int i = 0; i < 2; i++)
        {
            byteShift[i] = (byte) new Random().nextInt(255);
        }
        return byteShift;
    }

    //创建一个序列，左移
    private byte[] createLeftShiftSeq()
    {
        // Starts from 0–99 and doubles once per byte in byte arithmetic, with a zero result
        // replaced by 1 so the chain never stalls at 0. Starting from 3, the bytes are 6, 12, 24,
        // 48, 96, -64 (192 wrapped), -128, then -256 wraps to 0 and becomes 1. isTrailer tests for
        // exactly this relation between neighbouring bytes.
        byte headTag = (byte) new Random().nextInt(100);
        byte[] byteShift = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            headTag = (byte) (headTag<<1);
            if(headTag==0)
                headTag = 0x01;
            byteShift[i] = headTag;
        }

        return byteShift;
    }

    //创建一个序列，逐个+2
    private byte[] createStepSeq()
    {
        // Starts from a random 0–199, and each byte is the running value plus 2, truncated to a
        // byte; starting from 10, the bytes are 12, 14, and so on up to 26.
        int step = new Random().nextInt(200);
        byte[] byteStep = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            byteStep[i] = (byte) (step+=2);
        }

        return byteStep;
    }

    //创建一个序列，右移
    private byte[] createRightShiftSeq()
    {
        // Starts from 0–99 and halves once per byte with a sign-preserving shift, with a zero
        // result replaced by 0x80 (-128). From then on the values stay negative: starting from 40,
        // the bytes are 20, 10, 5, 2, 1, -128, -64, -32. isIpHeader and isHttpHeader test for this
        // pattern.
        byte headTag = (byte) new Random().nextInt(100);
        byte[] byteShift = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            headTag = (byte) (headTag>>1);
            if(headTag==0)
                headTag = (byte)((byte)0x80);
            byteShift[i] = headTag;
        }

        return byteShift;
    }

    //发送状态给ui
    private void notifyStatus(VpnStatus newStatus)
    {
        // Does nothing while no UI handler is registered.
        if(MainActivity.statusHandler == null)
            return;

        Message msg = new Message();
        // For example, VPNStatu_Connected arrives as 2 and VPNStatu_Failed_TCP_Failed as 5.
        msg.arg1 = newStatus.ordinal();
        MainActivity.statusHandler.sendMessage(msg);
    }
    /**
     * Selector loop for tun mode. It reads chunks from tunChannel, scans them offset by offset for
     * an IP frame header, and writes each frame body that passes the trailer check to the tun
     * interface after decoding it with decrypt. A tail too short to finish a frame is kept in
     * readBuffer and placed in front of the next read, so frames split across TCP reads are
     * reassembled. Runs on the thread started by startTunThread.
     */
    private void readTunSelector()
    {
        try
        {
            // timestamp and c hold the rate-limit window and frame count across reads.
            long timestamp = System.currentTimeMillis();
            Selector selector = Selector.open();
            // Registration requires tunChannel to be in non-blocking mode, which startVpn sets.
            tunChannel.register(selector, SelectionKey.OP_READ);

            //上次读取剩下的不完整数据
            boolean hasLeftover = false;
            byte[] readBuffer = null;
            int c = 0;
            //循环读取tcp链接中的数据
            while (running)
            {
                // Blocks until the socket is readable. Only one channel is registered, so at most
                // one key is ready per wakeup.
                int readyChannels = selector.select();//阻塞读取
                if(readyChannels == 0)
                {
                    continue;
                }
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                //查找可读事件的list并循环
                Iterator<SelectionKey> iterator = selectedKeys.iterator();

                while (iterator.hasNext())
                {
                    SelectionKey key = iterator.next();
                    //如果是可以读
                    if (key.isReadable())
                    {
                        SocketChannel channel = (SocketChannel) key.channel();
                        // Each read has room for 100 slots of 1550 bytes, 155,000 bytes in all.
                        ByteBuffer byteBuffer = ByteBuffer.allocate( 100 * packetSize);

                        try
                        {
                            int count;
                            // When a tail was kept, fresh bytes are read into a separate buffer,
                            // and the tail and new data are combined into one array. That array is
                            // wrapped so the scan below starts at the first byte of the tail.
                            if(hasLeftover && readBuffer != null && readBuffer.length > 0)
                            {
                                //把上次剩下的数据和新读取的数据拼接起来
                                ByteBuffer moreBuffer = ByteBuffer.allocate( 100 * packetSize);
                                int read = channel.read(moreBuffer);
                                if(read < 0)
                                {
                                    Log.e(logTag,"读取socket失败，");

                                    stopVpn(ACTION_STOP);
                                    return;
                                }
                                count = readBuffer.length + read;
                                byte[] merged = new byte[count];
                                System.arraycopy(readBuffer,0,merged,0,readBuffer.length);
                                System.arraycopy(moreBuffer.array(),0,merged,readBuffer.length,read);
                                byteBuffer = ByteBuffer.wrap(merged);
                                hasLeftover = false;
                                readBuffer = null;
                            }
                            else
                            {
                                // A negative count means end of stream, which happens once the
                                // server has closed the connection.
                                count = tunChannel.read(byteBuffer);
                                if(count<0)
                                {
                                    Log.e(logTag,"读取socket失败，");

                                    stopVpn(ACTION_STOP);
                                    return;
                                }
                                Log.i(logTag,"读取socket "+count+" 字节");
                            }

                            if(count <= 0)
                                continue;

                            // After a read, the position sits at the end of the new data. rewind
                            // moves it back to 0 so the relative get calls below start at the
                            // first byte. A wrapped merged array already starts at 0.
                            byteBuffer.rewind();
                            // i follows the buffer position. On a mismatch the position is reset
                            // to i+1 and the loop increment moves i there. After a good frame, i
                            // is set to position-1 so the increment lands on the first byte of the
                            // next frame.
                            for (int i = 0; i < count; i++)
                            {
                                // left counts the bytes from i, the start of the current candidate
                                // frame, to the end of the data.
                                int left = count - i;
                                //剩余数据不足40字节，缓存起来和下次读取的数据拼接
                                if(left < 40)
                                {
                                    readBuffer = new byte[left];
                                    System.arraycopy(byteBuffer.array(),i,readBuffer,0,left);
                                    hasLeftover = true;
                                    break;
                                }

                                byte headerByte[] = new byte[8];
                                byte trailerByte[] = new byte[8];
                                byte packetLenBuf[] = new byte[2];

                                byteBuffer.get(headerByte,0,headerByte.length);
                                byteBuffer.get(packetLenBuf,0,packetLenBuf.length);
                                // Tun frames use a 2-byte length, while HTTP frames use a 4-byte
                                // total length.
                                int packetLen = ByteUtil.bytesToShort(packetLenBuf);

                                if(isIpHeader(headerByte,headerByte.length))
                                {
                                    // Lengths from 1 to 1550 are accepted; any other value is
                                    // treated as a false header match.
                                    if(packetLen > 0 && packetLen <= 1550)
                                    {
                                        //数据不够，就缓存起来，下次接着读
                                        if(left < packetLen)
                                        {
                                            Log.i(logTag,"！！！！剩余数据小于数据包长度，将读取更多数据，数据包大小"+packetLen+" 当前剩余"+left);
                                            readBuffer = new byte[left];
                                            System.arraycopy(byteBuffer.array(),i,readBuffer,0,left);
                                            hasLeftover = true;
                                            break;
                                        }
                                        //减去头部+长度+sessionkey+尾部
                                        packetLen = packetLen - 18;
                                        // The length field counts the whole frame, so the body is
                                        // the length minus 18. A length of 120 gives a 102-byte
                                        // body, followed by the 8-byte trailer.
                                        byte[] ipPacket = new byte[packetLen];
                                        byteBuffer.get(ipPacket,0,packetLen);
                                        byteBuffer.get(trailerByte,0,trailerByte.length);

                                        // A matching trailer confirms the frame's boundaries. Only
                                        // then is the body decoded and written to the tun.
                                        if(isTrailer(trailerByte,trailerByte.length))
                                        {
                                            decrypt(ipPacket,packetLen);
                                            try
                                            {
                                                tunWriter.write(ipPacket,0,ipPacket.length);

                                                i = byteBuffer.position()-1;
                                                int payLeft = count-1;

                                                // With rateLimit 200, once the count passes 50
                                                // frames, the thread sleeps 200 ms if those frames
                                                // arrived within 250 ms of the window start. Either
                                                // way, the window and the count then restart.
                                                if(rateLimit > 0)
                                                {
                                                    //每250毫秒最多处理 rateLimit/4 个包
                                                    c++;
                                                    if(c > rateLimit/4)
                                                    {
                                                        if((System.currentTimeMillis() - timestamp)<=250)
                                                        {
                                                            Thread.sleep(200);
                                                            Log.e("TCP", "限速！！！！！！");
                                                        }
                                                        timestamp = System.currentTimeMillis();
                                                        c = 0;
                                                    }
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        else
                                        {
                                            //发送端在发送ip包时，有部分包没有传送进来，或者丢失了
                                            Log.e(logTag,"！！！！匹配尾部失败！！！！");

                                            // On a trailer mismatch, scanning resumes one byte
                                            // after the start of the candidate frame.
                                            byteBuffer.position(i+1);
                                        }
                                    }
                                    else
                                    {
                                        if(packetLen<=0)
                                            Log.e("TCP", "ip数据包长度不对,为0");
                                        if(packetLen>1550)
                                            Log.e("TCP", "ip数据包长度不对,太大，超出1550");

                                        byteBuffer.position(i+1);
                                    }
                                }
                                else
                                {
                                    // Moves back to one byte past the candidate start, so every
                                    // offset gets tested as a possible header.
                                    byteBuffer.position(i+1);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // An I/O error stops the session, and the outer loop ends because
                            // running is now false.
                            stopVpn(ACTION_STOP);
                        }
                    }
                    //从选择key集合中移除key
                    iterator.remove();
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Alternative tun reader that treats the stream as consecutive fixed 1550-byte slots, each
     * holding one frame at its start. It reads until the byte total is a multiple of packetSize,
     * then parses slot by slot without resynchronising. A slot whose header or trailer check fails
     * is logged and dropped.
     */
    private void readTunPackets()
    {
        try
        {

            long timestamp = System.currentTimeMillis();
            //循环读取tcp链接中的数据
            int c = 0;
            while (running)
            {
                try
                {
                    // The buffer holds exactly one slot, so each pass yields at most one frame.
                    ByteBuffer byteBuffer = ByteBuffer.allocate( packetSize);
                    int count = 0;
                    count = tunChannel.read(byteBuffer);
                    int total = 0;
                    if(count > 0)
                    {
                        total += count;
                        // Keeps reading into the same buffer after the bytes already there until
                        // the total reaches a slot boundary.
                        while (total  % packetSize > 0)
                        {
                            total += tunChannel.read(byteBuffer);
                        }

                    }
                    count = total;
                    byte[] buffer = byteBuffer.array();
                    // For example, 1550 bytes give one frame and 0 bytes give none.
                    int packetCount = count / packetSize;
                    Log.e("TCP", "-------------------接收到 "+packetCount+" 个数据包");

                    // Uses the same 250 ms window as readTunSelector, but adds each read's frame
                    // count at once.
                    if(rateLimit > 0)
                    {
                        c+=packetCount;
                        //每250毫秒最多处理 rateLimit/4 个包
                        if(c > (rateLimit/4))
                        {
                            if((System.currentTimeMillis() - timestamp)<=250)
                            {
                                Thread.sleep(200);
                                Log.e("TCP", "限速！！！！！！");
                            }
                            timestamp = System.currentTimeMillis();
                            c = 0;
                        }
                    }

                    for (int i = 0; i < packetCount; i++)
                    {
                        byte[] dst = new byte[packetSize];
                        System.arraycopy(buffer, i*packetSize, dst, 0,dst.length);
                        ByteBuffer dstBuffer = ByteBuffer.wrap(dst);

                        byte headerByte[] = new byte[8];
                        byte trailerByte[] = new byte[8];
                        byte packetLenBuf[] = new byte[2];

                        dstBuffer.get(headerByte,0,headerByte.length);
                        dstBuffer.get(packetLenBuf,0,packetLenBuf.length);
                        //扫描到数据包头 和 长度
                        int packetLen = ByteUtil.bytesToShort(packetLenBuf);

                        if(packetLen <= 0 || packetLen > packetSize)
                            Log.e("TCP", "查出头部，但ip数据包长度不对");

                        if(isIpHeader(headerByte,headerByte.length))
                        {
                            if(packetLen <= 0 || packetLen > packetSize)
                                Log.e("TCP", "查出头部，但ip数据包长度不对");

                            //减去头部+长度+sessionkey+尾部
                            packetLen = packetLen - 18;
                            // The body is the length minus 18, as in readTunSelector.
                            byte[] ipPacket = new byte[packetLen];
                            dstBuffer.get(ipPacket,0,packetLen);
                            dstBuffer.get(trailerByte,0,trailerByte.length);

                            if(isTrailer(trailerByte,trailerByte.length))
                            {
                                Log.d("TCP", "扫描出一个ip数据包");

                                decrypt(ipPacket,packetLen);

                                try
                                {
                                    tunWriter.write(ipPacket,0,ipPacket.length);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                Log.d("TCP", "没有找到尾部");
                            }
                        }
                        else
                        {
                            Log.e("TCP", "!!!!!!!!!!!!!!!!!!!!!没有找到头部");
                        }
                    }

                }
                catch (IOException e)
                {
                    // A read failure stops the session, and the loop ends once running is false.
                    stopVpn(ACTION_STOP);
                    e.printStackTrace();
                }

            }
        }
        catch (Exception e)
        {
            //断开连接！
            stopVpn(ACTION_STOP);
            e.printStackTrace();

        }
    }
    /**
     * The tun reading thread uses the selector-based reader.
     */
    private void startTunReader()
    {
        readTunSelector();
    }

    //供内部线程调用，停止vpn
    public static void requestStop(RVPNServer vpnServer,String action)
    {
        // Static entry point for the anonymous worker classes; it calls stopVpn on the given
        // instance.
        vpnServer.stopVpn(action);
    }
    /**
     * Asks the server over UDP for the tunnel address, with up to three attempts, each on a new
     * socket. The request is the text plus a terminating zero byte, shifted by encrypt. The reply
     * is decoded with decrypt, and its received bytes are returned as a string. Returns null only
     * when all three attempts throw; three 3-second receive timeouts take about 9 s.
     */
    private String requestTunIp(String serverIp,int port)
    {
        String ipText = null;
        int readCount = 3;

        DatagramSocket serverSocket = null;
        while (readCount > 0)
        {
            readCount--;
            //发送请求，等待服务器返回分配的ip
            try
            {
                serverSocket = new DatagramSocket();
                String sendStr = "GET_TUN_IP"+'\0';
                byte[] sendBuf;
                sendBuf = sendStr.getBytes();

                encrypt(sendBuf,sendBuf.length);

                serverSocket.send(new DatagramPacket(sendBuf, sendBuf.length, InetAddress.getByName(serverIp), port));

                byte[] recvBuf = new byte[MTU];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf , recvBuf.length);
                serverSocket.setSoTimeout(3000);//设置超时为3s
                serverSocket.receive(recvPacket);

                byte buffer[] = recvPacket.getData();
                if(buffer.length > 0)
                {
                    // getData returns the whole MTU-sized array, so the reply's size comes from
                    // getLength, and only those bytes are decoded and used.
                    decrypt(buffer,recvPacket.getLength());
                    ipText = new String(buffer,0,recvPacket.getLength());
                    break;
                }

            }
            catch (Exception e)
            {
                Log.e("VPN", "分配ip失败，接收超时或者异常");
            }

        }

        return ipText;
    }

    //将tcp报文传入，构建发往服务器的数据包
    public static byte[] buildPacketFor(RVPNServer vpnServer, HttpProxyServer.Connection tcpBuffer, byte headerByte)
    {
        // Delegates to buildPacket on the given instance.
        return vpnServer.buildPacket(tcpBuffer,headerByte);
    }

    /**
     * 启动http本地服务器，用来接收app的消息
     */
    private void startHttpProxy()
    {
        // Runs the proxy on its own thread. Its listener turns each chunk of app data into a frame
        // and writes the frame to httpChannel.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //启动代理服务器，用来接收http数据
                if(httpProxy == null)
                    httpProxy = new HttpProxyServer();
                httpProxy.start(new HttpProxyServer.Listener()
                {
                    @Override
                    public void onData(HttpProxyServer.Connection tcpBuffer)
                    {
                        try
                        {
                            // Empty chunks produce no frame.
                            if(tcpBuffer.data.length <= 0)
                                return;
                            Log.i("HTTP","------------------------------收到客户端持续数据"+" 长度:"+tcpBuffer.data.length+" "+ new String(tcpBuffer.data));

                            byte[] packetBuffer = buildPacketFor(RVPNServer.this,tcpBuffer, (byte) 0x00);

                            if(packetBuffer.length <= 0)
                                return;

                            // The whole frame, markers included, is shifted by encrypt. This is
                            // why startHttpReader decodes the full read buffer before searching
                            // for headers.
                            encrypt(packetBuffer,packetBuffer.length);
                            // httpChannel stays in blocking mode, so write returns only after
                            // sending the whole frame, and c is the frame length.
                            int c = httpChannel.write(ByteBuffer.wrap(packetBuffer));
                            if(c<0)
                            {
                                Log.e("HTTP","VPN服务器断开了！！！");
                            }
                            else
                            {
                                // sentBytes counts framed bytes, so per frame it exceeds the app
                                // data by 30 plus the host length.
                                tcpBuffer.sentBytes+=c;
                                Log.i("HTTP",
                                "发送VPN服务器 "+c+" 总共发送"+tcpBuffer.sentBytes+" 从app端收到源数据大小 "+tcpBuffer.receivedBytes);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("HTTP","VPN服务器断开了！！！");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onDisconnect(HttpProxyServer.Connection tcpBuffer)
                    {
                        Log.e("HTTP", "");
                    }

                    @Override
                    public void onRequest(HttpProxyServer.Connection tcpBuffer)
                    {
                        try
                        {
                            if(tcpBuffer.data.length <= 0)
                                return;
                            Log.i("HTTP","------------------------------收到客户端请求消息"+" 长度:"+tcpBuffer.data.length+" "+ new String(tcpBuffer.data));

                            // Handled the same way as onData.
                            byte[] packetBuffer = buildPacketFor(RVPNServer.this,tcpBuffer, (byte) 0x00);
                            if(packetBuffer.length <= 0)
                                return;

                            encrypt(packetBuffer,packetBuffer.length);
                            int c = httpChannel.write(ByteBuffer.wrap(packetBuffer));
                            if(c<0)
                            {
                                Log.e("HTTP","VPN服务器断开了！！！");
                            }
                            else
                            {
                                tcpBuffer.sentBytes += c;
                                Log.i("HTTP",
                                        "发送VPN服务器 " + c + " 总共发送" + tcpBuffer.sentBytes + " 从app端收到源数据大小 " + tcpBuffer.receivedBytes);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("HTTP", "VPN服务器断开了！！！");
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onServerStopped()
                    {
                        // If the local proxy stops, the whole session is stopped.
                        requestStop(RVPNServer.this, ACTION_STOP);
                    }//localserver断开
                });
            }
        }).start();
    }

    /**
     * Reads server frames from httpChannel and passes each response body to the local proxy. Each
     * buffer is decoded in one pass, then scanned for an 8-byte header followed by a 4-byte total
     * length. An incomplete frame at the end is re-encoded and kept, and moreLength records how
     * many bytes are still missing. The next pass reads exactly that many, puts the kept bytes in
     * front, and decodes the whole buffer again.
     */
    private void startHttpReader()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Waits in one-second steps until startVpn sets running after establishing the
                // interface.
                while (!running)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                try
                {
                    DataBuffer tcpBuffer = null;
                    int moreLength = 0;
                    byte[] readBufferByRef = null;
                    //循环读取tcp链接中的数据
                    while (running)
                    {
                        // A new accumulation buffer is created for each pass, and anything kept
                        // from the previous pass is copied into it.
                        tcpBuffer = new DataBuffer(bufferSize);

                        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
                        int count = 0;

                        //如果上次有未处理完的数据，则先写入该buffer
                        if(readBufferByRef != null && readBufferByRef.length > 0 && moreLength > 0)
                        {
                            // Reads at most the missing byte count, so the completed frame ends at
                            // the end of the buffer.
                            byteBuffer = ByteBuffer.allocate(moreLength);

                            count = httpChannel.read(byteBuffer);

                            if (count > 0)
                            {
                                tcpBuffer.append(readBufferByRef, readBufferByRef.length);
                                tcpBuffer.append(byteBuffer.array(),count);

                                //此时读取到的还不够moreLength，继续读取
                                if(moreLength > count)
                                {
                                    moreLength = moreLength-count;
                                    readBufferByRef = tcpBuffer.copyRange(0,tcpBuffer.size);

                                    Log.i("HTTP","--再次接受数据不够，还需要继续");
                                    continue;
                                }
                                else
                                {
                                    moreLength = 0;
                                    readBufferByRef = null;
                                }
                            }
                            else
                            {
                                Log.e("HTTP","服务器断开！！！！！！！！！！！");
                            }
                        }
                        else
                        {
                            count = httpChannel.read(byteBuffer);

                            if (count > 0)
                            {
                                tcpBuffer.append(byteBuffer.array(),count);
                            }
                        }

                        // A count of zero still parses whatever the buffer holds; only end of
                        // stream (-1) stops the session.
                        if(count >= 0)
                        {
                            byte[] payloadBuf = tcpBuffer.toByteArray();
                            // Decodes the kept bytes together with the new ones. This is why kept
                            // tails are re-encoded before being stored.
                            decrypt(payloadBuf,tcpBuffer.size);
                            int mainBufLen = tcpBuffer.size;

                            for (int i = 0; i <mainBufLen; i++)
                            {
                                int left = mainBufLen-i;

                                //如果剩余数据连一个完整的数据头都无法包含，则必须缓存下来，给下一次读取
                                if(left < 16)
                                {
                                    byte[] newCache = new byte[left];
                                    System.arraycopy(payloadBuf,i,newCache,0,left);

                                    // Re-encoded so the next pass's decrypt over the whole buffer
                                    // restores these bytes exactly once.
                                    encrypt(newCache,newCache.length);

                                    moreLength = 16-left;
                                    readBufferByRef = newCache;

                                    break;
                                }
                                else if(left >= 16)
                                {
                                    byte headerByte[] = new byte[8];
                                    System.arraycopy(payloadBuf, i, headerByte, 0, headerByte.length);
                                    int pos = i + headerByte.length;

                                    //8字节头部
                                    if(isHttpHeader(headerByte))
                                    {
                                        // The 4 bytes after the header, held in shit7, are read as
                                        // the frame's total length. Once the frame is handled, i
                                        // advances by this length.
                                        byte[] shit7 = new byte[4];
                                        System.arraycopy(payloadBuf, pos, shit7, 0, shit7.length);
                                        //这是服务器的包的完整长度
                                        int contentLength = ByteUtil.bytesToInt(shit7);
                                        pos+=shit7.length;
                                        Log.i("HTTP","解析数据包长度应该为 "+contentLength +" 剩下 "+left);

                                        // A length above 40,960 (twice bufferSize) or below zero
                                        // ends the scan of this buffer.
                                        if(contentLength > (2 * bufferSize) || contentLength < 0)
                                        {
                                            Log.e("HTTP", "ERROR！！！！数据包太大！！！！！！！！！！ "+contentLength);
                                            break;
                                        }
                                        //不够一个数据包的大小，要存下来，继续读取，所以要跳出本层循环
                                        if(left < contentLength)
                                        {
                                            Log.i("HTTP","---------数据包不完整，接受更多数据");
                                            byte[] newCache = new byte[left];
                                            System.arraycopy(payloadBuf,i,newCache,0,left);

                                            //缓存部分重新加密
                                            encrypt(newCache,newCache.length);

                                            moreLength = contentLength-left;
                                            readBufferByRef = newCache;

                                            break;
                                        }
                                        else
                                        {
                                            //2个字节的sourcePort+2个字节的目的端口+2个字节的host长度+host
                                            byte shit10[] = new byte[2];
                                            byte shit11[] = new byte[2];
                                            byte shit12[] = new byte[2];

                                            //源端口
                                            System.arraycopy(payloadBuf, pos, shit10, 0, shit10.length);
                                            pos+=shit10.length;
                                            short sourcePort = ByteUtil.bytesToShort(shit10);

                                            //目的端口
                                            System.arraycopy(payloadBuf, pos, shit11, 0, shit11.length);
                                            pos+=shit11.length;
                                            short destPort = ByteUtil.bytesToShort(shit11);

                                            //host长度
                                            System.arraycopy(payloadBuf, pos, shit12, 0, shit12.length);
                                            short hostNameLen = ByteUtil.bytesToShort(shit12);
                                            pos+=shit12.length;

                                            // hostNameLen comes from the frame. If it decodes as
                                            // negative, the allocation throws, and the outer catch
                                            // stops the session.
                                            byte[] hostBuf = new byte[hostNameLen];
                                            System.arraycopy(payloadBuf, pos, hostBuf, 0, hostBuf.length);
                                            pos+=hostBuf.length;

                                            //http body len
                                            byte[] shit14 = new byte[4];
                                            System.arraycopy(payloadBuf, pos, shit14, 0, shit14.length);
                                            pos+=shit14.length;
                                            int httpLen = ByteUtil.bytesToInt(shit14);

                                            // The body length is held to the same 40,960 limit.
                                            if(httpLen > (2 * bufferSize) || httpLen < 0)
                                            {
                                                Log.e("HTTP", "不合法的http长度，太大");
                                                break;
                                            }

                                            int oldi = pos;
                                            pos+=httpLen;

                                            //日志中最多显示200字节内容
                                            int previewLen = 200;
                                            // The log preview holds at most 200 bytes; a shorter
                                            // body leaves zeros after it.
                                            byte[] defaultBuf = new byte[200];
                                            if(httpLen<=200)
                                                previewLen = httpLen;

                                            System.arraycopy(payloadBuf, oldi, defaultBuf, 0, previewLen);
                                            Log.i("HTTP","----------服务器响应内容长度 "+httpLen+" bytes  "+new String(defaultBuf));

                                            byte[] trailerByte = new byte[8];
                                            // The trailer is expected right after the body, at a
                                            // position derived from the body length rather than
                                            // from contentLength.
                                            System.arraycopy(payloadBuf, pos, trailerByte, 0, trailerByte.length);

                                            boolean isT = isTrailer(trailerByte,trailerByte.length);
                                            if(isT)
                                            {
                                                Log.i("HTTP","扫描到一个http包");

                                                // Passes the body as an offset and length into the
                                                // decoded buffer, the destination port before the
                                                // source port, and the host bytes.
                                                httpProxy.sendResponse(payloadBuf,oldi,httpLen,destPort,sourcePort,hostBuf);

                                                //跳过整个数据包
                                                i += contentLength - 1;
                                                moreLength = 0;
                                                readBufferByRef = null;
                                            }
                                            else
                                                Log.e("HTTP","ERROR!!!!!!!!!尾部解析失败！！，错误数据包 ,host "+new String(hostBuf));
                                        }

                                    }
                                    else
                                    {
                                        // No header at i: the loop advances one byte and tries
                                        // again.
                                        Log.e("HTTP","ERROR！！！！！！！！！！！！！！头部扫描失败");
                                    }
                                }

                            }
                        }
                        else
                        {
                            Log.e("HTTP","VPN服务器断开！！！！！！！！！！");
                            // End of stream from the server stops the session, and the loop then
                            // exits because running is false.
                            requestStop(RVPNServer.this, ACTION_STOP);
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("HTTP","VPN服务器主动断开！！！！");

                    requestStop(RVPNServer.this, ACTION_STOP);
                }
            }
        }).start();
    }

    /**
     * 新建新的读取线程
     */
    private void startTunThread()
    {
        // Waits on its own thread until running is set, then runs readTunSelector on that thread
        // until the session ends.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!running)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                instance.startTunReader();
            }
        }).start();
    }

    /**
     * Pumps outgoing traffic. Each read from the tun descriptor yields one IP packet, which
     * PacketParser turns into a payload. The payload is shifted by encrypt and framed for
     * tunChannel. This thread also creates tunWriter on the same descriptor for the readers to
     * use.
     */
    private void startTunWriter()
    {
        new Thread(new Runnable()
        {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.Q)
            public void run()
            {
                try
                {
                    FileInputStream localIpPacketStream = new FileInputStream(tunInterface.getFileDescriptor());
                    tunWriter = new FileOutputStream(tunInterface.getFileDescriptor());

                    PacketParser packetAdapter = new PacketParser();
                    byte[] bufferIp = new byte[1500];

                    int count;

                    while (running)
                    {
                        // A read from a tun descriptor returns one whole IP packet, and the
                        // 1500-byte buffer matches the MTU set on the interface.
                        count = localIpPacketStream.read(bufferIp);
                        if(count > 0)
                        {
                            PacketParser.Packet data = packetAdapter.parse(bufferIp,count);
                            // Skips packets that PacketParser rejects, as well as packets that
                            // arrive after tunChannel has been set to null.
                            if(data != null && tunChannel != null)
                            {
                                encrypt(data.data,data.length);

                                int payloadlen = data.length;

                                byte[] header = createRightShiftSeq();
                                byte[] trailer = createLeftShiftSeq();
                                //头部8字节+长度2字节+sessionkey2字节+数据+尾部8字节
                                short packetLen = (short) (payloadlen+18+2);

                                // Frame layout for a 100-byte payload: length 120; header at 0–7,
                                // length at 8–9, session key at 10–11, payload at 12–111 and
                                // trailer at 112–119.
                                byte[] buf = new byte[packetLen];

                                System.arraycopy(header,0,buf,0,8);
                                System.arraycopy(ByteUtil.shortToBytes(packetLen),0,buf,8,2);
                                System.arraycopy(sessionKey,0,buf,10,2);
                                System.arraycopy(data.data,0,buf,12,payloadlen);
                                System.arraycopy(trailer,0,buf,payloadlen+10+2,8);

                                if(payloadlen+20 > 0)
                                {
                                    ByteBuffer out = ByteBuffer.wrap(buf);
                                    while(out.hasRemaining())// non-blocking channel: write until the whole frame is out
                                        tunChannel.write(out);
                                }
                            }
                        }
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Any I/O error on the tun or the channel reports the send failure status,
                    // then stops the session.
                    notifyStatus(VpnStatus.VPNStatu_Failed_ReadSendData_Failed);
                    requestStop(RVPNServer.this, ACTION_STOP);
                }
            }
        }).start();
    }

    /**
     * Subtracts 7 from each of the first count bytes modulo 256, in place, which undoes encrypt:
     * 0x05 becomes 0xFE. Bytes past count are left unchanged.
     */
    public void decrypt(byte[] buffer,int count)
    {
        for(int i=0;i<count;i++)
        {
            int num = 0;
            num = buffer[i]-0x07;
            if(num<0)
                num+=0x100;

            buffer[i] = (byte) num;
        }
    }
    /**
     * Adds 7 modulo 256 to each of the first count bytes, in place. The byte cast does the wrap;
     * for example, 0xFC becomes 0x03.
     */
    public void encrypt(byte[] buffer,int count)
    {
        for(int i=0;i<count;i++)
        {
            int num = 0;
            num = buffer[i]+0x07;
            if(num>0xFF)
                num-=0x100;

            buffer[i] = (byte) num;
        }
    }

    /**
     * Returns true when each of the 7 neighbouring pairs satisfies next == prev << 1 in byte
     * arithmetic, with 0 replaced by 1, the rule createLeftShiftSeq follows. Any length other than
     * 8 returns false. The first byte is unconstrained; for example, 6, 12, 24, 48, 96, -64, -128,
     * 1 passes.
     */
    public boolean isTrailer(byte[] headerByte,int count)
    {
        if(count!=8)
            return false;
        int intStr = 0;
        for (int i = 0; i < count; i++)
        {
            byte b = headerByte[i];
            if(i!=count-1)
            {
                b = (byte) (b<<1);
                if(b==0)
                    b = 0x01;
                if(headerByte[i+1]==b)
                    intStr++;
            }

        }
        if(intStr == (count-1))
            return true;
        return false;
    }
    /**
     * Same right-shift test as isIpHeader, with the length taken from the array itself.
     */
    public boolean isHttpHeader(byte[] headerByte)
    {
        if(headerByte.length!=8)
            return false;
        int intStr = 0;
        for (int i = 0; i < headerByte.length; i++)
        {
            byte b = headerByte[i];
            if(i!=headerByte.length-1)
            {
                b = (byte) (b>>1);
                if(b==0)
                    b = (byte)0x80;
                if(headerByte[i+1]==b)
                    intStr++;
            }

        }
        if(intStr == (headerByte.length-1))
            return true;
        return false;
    }
    /**
     * Returns true when each of the 7 neighbouring pairs satisfies next == prev >> 1
     * (sign-preserving), with 0 replaced by 0x80, matching createRightShiftSeq. Because the shift
     * keeps the sign, once a byte is negative the remaining bytes must stay negative; for example,
     * 20, 10, 5, 2, 1, -128, -64, -32 passes. readTunSelector also checks the length range and the
     * trailer, since this test alone can match arbitrary data.
     */
    public boolean isIpHeader(byte[] headerByte,int count)
    {
        if(count!=8)
            return false;
        int intStr = 0;
        for (int i = 0; i < count; i++)
        {
            byte b = headerByte[i];
            if(i!=count-1)
            {
                b = (byte) (b>>1);
                if(b==0)
                    b = (byte)0x80;
                if(headerByte[i+1]==b)
                    intStr++;
            }

        }
        if(intStr == (count-1))
            return true;
        return false;
    }
    /**
     * Same slot-by-slot parsing as readTunPackets, but it reads from inputStream into a new
     * 15,500,000-byte buffer on each pass, room for 10,000 slots.
     */
    public void readTunStream()
    {
        while (true)
        {
            byte[] tmpBuf = new byte[15500000];
            int count = 0;
            int total = 0;
            try
            {
                count = inputStream.read(tmpBuf,0,tmpBuf.length);
                if(count > 0)
                {
                    total += count;
                    while (total  % packetSize > 0)
                    {
                        // Each follow-up read asks only for the bytes needed to reach the next
                        // slot boundary; with 2000 bytes read, 1100 more are requested to make
                        // 3100, which is two slots.
                        total += inputStream.read(tmpBuf,total,packetSize-total%packetSize);
                    }

                }
                count = total;
                byte[] buffer = tmpBuf;

                int packetCount = count / packetSize;
                Log.e("TCP", "-------------------接收到 "+packetCount+" 个数据包");

                for (int i = 0; i < packetCount; i++)
                {
                    byte[] dst = new byte[packetSize];
                    System.arraycopy(buffer, i*packetSize, dst, 0,dst.length);
                    ByteBuffer dstBuffer = ByteBuffer.wrap(dst);

                    byte headerByte[] = new byte[8];
                    byte trailerByte[] = new byte[8];
                    byte packetLenBuf[] = new byte[2];

                    dstBuffer.get(headerByte,0,headerByte.length);
                    dstBuffer.get(packetLenBuf,0,packetLenBuf.length);
                    //扫描到数据包头 和 长度
                    int packetLen = ByteUtil.bytesToShort(packetLenBuf);
                    if(packetLen <= 0 || packetLen > packetSize)
                        Log.e("TCP", "查出头部，但ip数据包长度不对");

                    if(isIpHeader(headerByte,headerByte.length))
                    {
                        if(packetLen <= 0 || packetLen > packetSize)
                            Log.e("TCP", "查出头部，但ip数据包长度不对");

                        //减去头部+长度+sessionkey+尾部
                        packetLen = packetLen - 18;
                        byte[] ipPacket = new byte[packetLen];
                        dstBuffer.get(ipPacket,0,packetLen);
                        dstBuffer.get(trailerByte,0,trailerByte.length);

                        if(isTrailer(trailerByte,trailerByte.length))
                        {
                            Log.d("TCP", "扫描出一个ip数据包,原来ip包大小 "+packetLen+" bytes");

                            decrypt(ipPacket,packetLen);

                            try
                            {
                                tunWriter.write(ipPacket,0,ipPacket.length);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            Log.d("TCP", "没有找到尾部");
                        }
                    }
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends three UDP probes to a random port in 2000–2099 and times each round trip, with a 1.5 s
     * receive timeout. The result is the summed times divided by 3; for example, 30, 40 and 50 ms
     * give 40.
     */
    public int measureLatency(String serverIp)
    {
        int port = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 100 + 2000;
        int latency = 0;
        int readCount = 3;
        DatagramSocket serverSocket = null;
        while (readCount > 0)
        {
            readCount--;
            //发送请求，等待数据返回
            try
            {
                long startTs = System.currentTimeMillis();
                serverSocket = new DatagramSocket();
                String sendStr = "TEST"+'\0';
                byte[] sendBuf;
                sendBuf = sendStr.getBytes();

                encrypt(sendBuf,sendBuf.length);

                serverSocket.send(new DatagramPacket(sendBuf, sendBuf.length, InetAddress.getByName(serverIp), port));

                byte[] recvBuf = new byte[MTU];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf , recvBuf.length);
                serverSocket.setSoTimeout(1500);//设置超时为1.5s
                serverSocket.receive(recvPacket);

                byte buffer[] = recvPacket.getData();
                if(buffer.length > 0)
                {
                    latency += System.currentTimeMillis() - startTs;
                }
            }
            catch (Exception e)
            {
                Log.e("VPN", "测速失败，接收超时或者异常"+ serverIp);
            }
        }
        return latency/3;
    }

    //数据和长度
    public class PacketBuffer
    {
        public byte[] data;
        public int length;
    }

}
