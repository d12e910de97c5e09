package vpn.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {
    // The proxy binds the fixed port 2222, so the tests here share one proxy at a time.
    private static HttpProxy proxy;
    private static final BlockingQueue<HttpProxy.Session> received = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Object> closed = new LinkedBlockingQueue<>();

    private static synchronized Socket connect() throws Exception {
        if (proxy == null) {
            proxy = new HttpProxy();
            Thread thread = new Thread(() -> proxy.start(new HttpProxy.Listener() {
                public void onStarted() {
                }

                public void onSessionCreated(HttpProxy.Session session) {
                }

                public void onSessionClosed(HttpProxy.Session session) {
                    closed.add(session == null ? "no session" : session);
                }

                public void onDataReceived(HttpProxy.Session session) {
                    received.add(session);
                }
            }));
            thread.setDaemon(true);
            thread.start();
        }
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 2222);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static byte[] send(Socket client, String text) throws IOException {
        client.getOutputStream().write(text.getBytes());
        return text.getBytes();
    }

    /** Writes an answer to the client's session while the client reads it. */
    private static String answerAndRead(Socket client, String host, int port, String text) throws Exception {
        client.setSoTimeout(5000);
        FutureTask<String> reading = new FutureTask<>(() -> {
            byte[] bytes = new byte[text.length()];
            new DataInputStream(client.getInputStream()).readFully(bytes);
            return new String(bytes);
        });
        new Thread(reading).start();
        proxy.writeToClient(text.getBytes(), 0, text.length(), (short) port, (short) client.getLocalPort(),
                host.getBytes());
        return reading.get(10, TimeUnit.SECONDS);
    }

    /** A request on port 2222 becomes a session, its answer goes back, a close ends it. */
    @Test
    public void requestBecomesSessionAndAnswerGoesBack() throws Exception {
        Socket client = connect();
        byte[] request = send(client, "GET http://example.com/index.html HTTP/1.1\r\nHost: example.com\r\n\r\n");
        HttpProxy.Session session = received.poll(5, TimeUnit.SECONDS);
        assertEquals("example.com", session.host);
        assertEquals(80, session.dstPort);
        assertEquals((short) client.getLocalPort(), session.srcPort);
        assertArrayEquals(request, session.lastRequest);

        String response = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi";
        assertEquals(response, answerAndRead(client, "example.com", 80, response));
        // an answer larger than the socket's buffers arrives whole
        StringBuilder large = new StringBuilder();
        for (int i = 0; large.length() < (8 << 20); i++) {
            large.append(i).append(' ');
        }
        assertEquals(large.toString(), answerAndRead(client, "example.com", 80, large.toString()));
        client.close();
        assertSame(session, closed.poll(5, TimeUnit.SECONDS));
    }

    /**
     * CONNECT takes the port from host:port; later data stays in its connection's session; a
     * message too short to look at makes no session, and its reset closes none; answers go only
     * to the matching session; a client gone is reported once.
     */
    @Test
    public void sessionsFollowTheirConnections() throws Exception {
        Socket client = connect();
        byte[] first = send(client, "CONNECT example.org:443 HTTP/1.1\r\nHost: example.org:443\r\n\r\n");
        HttpProxy.Session session = received.poll(5, TimeUnit.SECONDS);
        assertEquals("example.org", session.host);
        assertEquals(443, session.dstPort);
        byte[] more = send(client, "\u0016\u0003\u0001 tls hello bytes of the tunnel");
        assertSame(session, received.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(more, session.lastRequest);
        assertEquals(first.length + more.length, session.bytesFromClient);

        Socket quiet = connect();
        send(quiet, "GET / HTTP/1.1\r\n\r\n");
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        quiet.setSoLinger(true, 0);
        quiet.close();
        assertEquals("no session", closed.poll(5, TimeUnit.SECONDS));

        proxy.writeToClient("wrong port".getBytes(), 0, 10, (short) 80, (short) client.getLocalPort(),
                "example.org".getBytes());
        assertEquals("tunnel answer", answerAndRead(client, "example.org", 443, "tunnel answer"));
        client.close();
        assertSame(session, closed.poll(5, TimeUnit.SECONDS));
        assertNull(closed.poll(300, TimeUnit.MILLISECONDS));
    }

    /** stop closes the clients and frees port 2222 for the next proxy. */
    @Test
    public void stopClosesTheClientsAndFreesThePort() throws Exception {
        Socket client = connect();
        send(client, "GET http://example.net/ HTTP/1.1\r\nHost: example.net\r\n\r\n");
        assertEquals("example.net", received.poll(5, TimeUnit.SECONDS).host);
        proxy.stop();
        proxy = null;
        client.setSoTimeout(5000);
        assertEquals(-1, client.getInputStream().read());

        Socket next = connect();
        send(next, "GET http://example.net/ HTTP/1.1\r\nHost: example.net\r\n\r\n");
        assertEquals((short) next.getLocalPort(), received.poll(5, TimeUnit.SECONDS).srcPort);
        next.close();
        closed.poll(5, TimeUnit.SECONDS);
    }
}
