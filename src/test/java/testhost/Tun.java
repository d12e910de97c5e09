package testhost;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

/**
 * The host's side of a tun under Robolectric: two loopback datagram channels connected to each
 * other. The app gets a ParcelFileDescriptor over one of them and reads and writes IP packets on
 * it, one packet a datagram; the test (or the launcher) holds the other end.
 */
public class Tun {
    private final DatagramChannel appEnd;
    private final DatagramChannel hostEnd;
    final ParcelFileDescriptor descriptor;

    Tun() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        appEnd = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        hostEnd = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        appEnd.connect(hostEnd.getLocalAddress());
        hostEnd.connect(appEnd.getLocalAddress());
        hostEnd.configureBlocking(false);
        try {
            Field fd = appEnd.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            descriptor = new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
        } catch (ReflectiveOperationException e) {
            throw new IOException("no descriptor for the tun", e);
        }
    }

    /** Writes one IP packet into the tun, as a device's network stack sends one out. */
    public void write(byte[] packet) throws IOException {
        hostEnd.write(ByteBuffer.wrap(packet));
    }

    /** The next IP packet the app wrote into the tun, or null if none came within timeoutMs. */
    public byte[] read(long timeoutMs) throws IOException, InterruptedException {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (hostEnd.receive(buffer) == null) {
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            Thread.sleep(10);
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Closes the tun as a device does when the VPN ends: closing the app's ParcelFileDescriptor
     * under Robolectric leaves the OS descriptor open, so this closes it, then sends one datagram
     * so that a thread blocked reading it wakes and finds it closed.
     */
    public void close() {
        try {
            appEnd.close();
            hostEnd.write(ByteBuffer.wrap(new byte[1]));
        } catch (IOException ignored) {
        }
        try {
            hostEnd.close();
        } catch (IOException ignored) {
        }
    }
}
