/*
 * Stand-in for the VPN provider's server, for runs and tests on this machine: it speaks, on
 * loopback, the protocol that com.fenrerio.ylvpncorelib.RVPNServer speaks.
 *   UDP 2000-2099  a masked "GET_TUN_IP\0" (or "GET_TUN_IP\n" + final server + "\0") gets a tun
 *                  address it assigns (10.8.0.N), masked, with no trailing NUL; a masked "TEST\0"
 *                  gets an answer
 *   UDP 3000-3099  a masked "TEST\0" gets an answer (the latency test of TCP servers)
 *   UDP 8000-8098  one frame a datagram: from the client, header magic, 2-byte little-endian
 *                  length (IP length + 20), 2-byte client id, masked IP packet, tail magic; to the
 *                  client, header magic, length (IP length + 18), masked IP packet, tail magic
 *   TCP 6000-6098  a masked "GET_TUN_IP\n" + final server + "\0" gets the masked tun address, then
 *                  the same frames as a stream both ways
 * Masking adds 7 to each byte, modulo 256. Header magic: each byte the previous one shifted right
 * once, 0 becoming 0x80; tail magic: each byte the previous one shifted left once, 0 becoming 1.
 * Its work on the packets: an ICMP echo request gets its echo reply; other packets are dropped.
 * Run by hand: java -cp target/classes vpnserver.VpnServer
 */
package vpnserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnServer {
    private static final int MAX_FRAME = 1550;
    private static final String CONTROL = "control";
    private static final String TEST_ONLY = "test";
    private static final String FRAMES = "frames";

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final Random random = new Random();
    private final List<String> assigned = new CopyOnWriteArrayList<>();
    private Selector selector;
    private Thread thread;
    private volatile boolean running;
    private int nextHost = 2;

    /** Binds all its ports on 127.0.0.1 and serves them on one daemon thread. */
    public synchronized VpnServer start() throws IOException {
        selector = Selector.open();
        try {
            for (int port = 2000; port < 2100; port++) {
                openUdp(port, CONTROL);
                openUdp(port + 1000, TEST_ONLY);
            }
            for (int port = 8000; port < 8099; port++) {
                openUdp(port, FRAMES);
            }
            for (int port = 6000; port < 6099; port++) {
                ServerSocketChannel server = ServerSocketChannel.open();
                server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                server.configureBlocking(false);
                server.register(selector, SelectionKey.OP_ACCEPT);
                server.bind(new InetSocketAddress(loopback, port));
            }
        } catch (IOException e) {
            closeAll();
            throw e;
        }
        running = true;
        thread = new Thread(this::serve, "vpn-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops serving and frees every port, the TCP connections included. */
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            selector.wakeup();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        closeAll();
    }

    /** The tun addresses handed out, in order. */
    public List<String> assigned() {
        return assigned;
    }

    private void openUdp(int port, String role) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ, role);
        channel.bind(new InetSocketAddress(loopback, port));
    }

    private void closeAll() {
        if (selector == null) {
            return;
        }
        for (SelectionKey key : selector.keys()) {
            close(key.channel());
        }
        try {
            selector.close();
        } catch (IOException ignored) {
        }
        selector = null;
    }

    private static void close(SelectableChannel channel) {
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (running) {
            try {
                selector.select();
            } catch (IOException e) {
                return;
            }
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                keys.remove();
                try {
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
                        if (client != null) {
                            client.configureBlocking(false);
                            client.register(selector, SelectionKey.OP_READ, new Stream());
                        }
                    } else if (key.channel() instanceof DatagramChannel) {
                        DatagramChannel channel = (DatagramChannel) key.channel();
                        buffer.clear();
                        SocketAddress from = channel.receive(buffer);
                        if (from != null) {
                            byte[] reply = onDatagram((String) key.attachment(),
                                    Arrays.copyOf(buffer.array(), buffer.position()));
                            if (reply != null) {
                                channel.send(ByteBuffer.wrap(reply), from);
                            }
                        }
                    } else if (key.isReadable()) {
                        buffer.clear();
                        int n = ((SocketChannel) key.channel()).read(buffer);
                        if (n < 0) {
                            key.cancel();
                            close(key.channel());
                        } else {
                            onStream(key, Arrays.copyOf(buffer.array(), n));
                        }
                    }
                } catch (IOException e) {
                    key.cancel();
                    close(key.channel());
                }
            }
        }
    }

    private byte[] onDatagram(String role, byte[] data) {
        if (role.equals(FRAMES)) {
            byte[] packet = unframe(data, 0, data.length);
            byte[] answer = packet == null ? null : answer(packet);
            return answer == null ? null : frame(answer);
        }
        String request = new String(unmask(data), StandardCharsets.ISO_8859_1);
        if (request.equals("TEST\0")) {
            return data.clone();
        }
        if (role.equals(CONTROL)) {
            return tunAddressFor(request);
        }
        return null;
    }

    /** The masked tun address for a GET_TUN_IP request, null for anything else. */
    private byte[] tunAddressFor(String request) {
        if (!request.equals("GET_TUN_IP\0") && !(request.startsWith("GET_TUN_IP\n") && request.endsWith("\0"))) {
            return null;
        }
        String address;
        synchronized (this) {
            address = "10.8.0." + nextHost;
            nextHost = nextHost >= 254 ? 2 : nextHost + 1;
        }
        assigned.add(address);
        return mask(address.getBytes(StandardCharsets.US_ASCII));
    }

    private void onStream(SelectionKey key, byte[] data) throws IOException {
        Stream stream = (Stream) key.attachment();
        SocketChannel channel = (SocketChannel) key.channel();
        stream.pending.write(data, 0, data.length);
        byte[] bytes = stream.pending.toByteArray();
        int at = 0;
        if (!stream.addressed) {
            byte[] plain = unmask(bytes);
            int end = 0;
            while (end < plain.length && plain[end] != 0) {
                end++;
            }
            if (end == plain.length) {
                return;
            }
            byte[] reply = tunAddressFor(new String(plain, 0, end + 1, StandardCharsets.ISO_8859_1));
            if (reply == null) {
                key.cancel();
                close(channel);
                return;
            }
            write(channel, reply);
            stream.addressed = true;
            at = end + 1;
        }
        while (bytes.length - at >= 10) {
            int length = (bytes[at + 8] & 0xff) | (bytes[at + 9] & 0xff) << 8;
            if (!isHeader(bytes, at) || length < 21 || length > MAX_FRAME) {
                at++;
                continue;
            }
            if (bytes.length - at < length) {
                break;
            }
            byte[] packet = unframe(bytes, at, length);
            if (packet == null) {
                at++;
                continue;
            }
            at += length;
            byte[] answer = answer(packet);
            if (answer != null) {
                write(channel, frame(answer));
            }
        }
        stream.pending.reset();
        stream.pending.write(bytes, at, bytes.length - at);
    }

    private static void write(SocketChannel channel, byte[] data) throws IOException {
        ByteBuffer out = ByteBuffer.wrap(data);
        while (out.hasRemaining()) {
            channel.write(out);
        }
    }

    /** The IP packet of a client frame of length bytes at offset, null if it isn't one. */
    private static byte[] unframe(byte[] data, int offset, int length) {
        if (length < 21 || length > MAX_FRAME || data.length - offset < length || !isHeader(data, offset)) {
            return null;
        }
        int declared = (data[offset + 8] & 0xff) | (data[offset + 9] & 0xff) << 8;
        if (declared != length || !isTail(data, offset + length - 8)) {
            return null;
        }
        return unmask(Arrays.copyOfRange(data, offset + 12, offset + length - 8));
    }

    /** A frame to the client around an IP packet. */
    private byte[] frame(byte[] packet) {
        int length = packet.length + 18;
        byte[] frame = new byte[length];
        byte b = (byte) random.nextInt(256);
        for (int i = 0; i < 8; i++) {
            b = (byte) (b >> 1);
            frame[i] = b == 0 ? (byte) 0x80 : b;
            b = frame[i];
        }
        frame[8] = (byte) length;
        frame[9] = (byte) (length >> 8);
        System.arraycopy(mask(packet), 0, frame, 10, packet.length);
        b = (byte) random.nextInt(256);
        for (int i = length - 8; i < length; i++) {
            b = (byte) (b << 1);
            frame[i] = b == 0 ? (byte) 1 : b;
            b = frame[i];
        }
        return frame;
    }

    private static boolean isHeader(byte[] data, int offset) {
        for (int i = offset; i < offset + 7; i++) {
            byte next = (byte) (data[i] >> 1);
            if (data[i + 1] != (next == 0 ? (byte) 0x80 : next)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTail(byte[] data, int offset) {
        for (int i = offset; i < offset + 7; i++) {
            byte next = (byte) (data[i] << 1);
            if (data[i + 1] != (next == 0 ? (byte) 1 : next)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] mask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] + 7);
        }
        return out;
    }

    private static byte[] unmask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] - 7);
        }
        return out;
    }

    /**
     * The echo reply to an IPv4 ICMP echo request (addresses swapped, type 0, both checksums
     * computed again), null for any other packet.
     */
    static byte[] answer(byte[] packet) {
        if (packet.length < 28 || (packet[0] & 0xf0) != 0x40 || packet[9] != 1) {
            return null;
        }
        int headerLength = (packet[0] & 0x0f) * 4;
        int total = (packet[2] & 0xff) << 8 | (packet[3] & 0xff);
        if (headerLength < 20 || total < headerLength + 8 || total > packet.length
                || packet[headerLength] != 8 || packet[headerLength + 1] != 0) {
            return null;
        }
        byte[] reply = Arrays.copyOf(packet, total);
        System.arraycopy(packet, 16, reply, 12, 4);
        System.arraycopy(packet, 12, reply, 16, 4);
        reply[headerLength] = 0;
        putChecksum(reply, headerLength + 2, headerLength, total);
        putChecksum(reply, 10, 0, headerLength);
        return reply;
    }

    /** Writes at at the Internet checksum of data[from, to), with the checksum field zeroed first. */
    private static void putChecksum(byte[] data, int at, int from, int to) {
        data[at] = 0;
        data[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += (data[i] & 0xff) << 8 | (i + 1 < to ? data[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    /** A TCP connection's bytes not yet used, and whether it has had its tun address. */
    private static class Stream {
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        boolean addressed;
    }

    public static void main(String[] args) throws Exception {
        VpnServer server = new VpnServer().start();
        System.out.println("VPN server on 127.0.0.1: UDP 2000-2099, 3000-3099, 8000-8098, TCP 6000-6098");
        Thread.sleep(Long.MAX_VALUE);
    }
}
