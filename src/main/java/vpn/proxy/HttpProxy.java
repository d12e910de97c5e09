/*
 * Runs a local HTTP proxy listener on loopback port 2222, driven by one NIO selector loop in start
 * that blocks its caller until the selector closes or setup fails. Accepted client sockets are
 * made non-blocking and registered for reads; handleRead parses the first request line to get the
 * target host and port and records a Session keyed by host, destination port and the client's
 * source port. Each chunk read is stored as the session's lastRequest and reported through
 * Listener.onDataReceived, and replies go back through writeToClient, which matches the same key.
 * The sessions list is shared by these methods and by stop.
 */
package vpn.proxy;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class HttpProxy {
    public static String TAG = "HTTPProxy";

    private ServerSocketChannel serverChannel;
    private Selector selector;
    private Listener listener;

    /**
     * One client connection: the target host and port from its first request line, the client's
     * source port, its channel and key, and byte counters.
     */
    public static class Session {
        public int bytesSentToServer, bytesFromClient;
        public String host;
        public short dstPort;
        public short srcPort;
        public SelectionKey selectionKey;
        public SocketChannel channel;
        public byte[] lastRequest;
        /**
         * host starts empty rather than null, so the equals calls in findSession and writeToClient
         * do not throw on a session whose host was never set.
         */
        public Session(){
            host="";
        }
    }

    /**
     * onDataReceived is called from handleRead on the thread running start, so a slow handler
     * delays every other client.
     */
    public interface Listener {
        void onStarted();

        void onSessionCreated(Session session);

        void onSessionClosed(Session session);

        void onDataReceived(Session session);
    }

    private ArrayList<Session> sessions = new ArrayList<Session>();
    /**
     * Reads use bufferSize - 100 = 9900 bytes, so a larger request arrives over several read
     * events.
     */
    private int bufferSize = 10000;

    /**
     * Returns the index of the LF ending a CR LF CR LF sequence, or -1. Only indexes above 4 are
     * tested, so the match must end at index 5 or later.
     */
    public int findHeaderEnd(byte[] buffer) {// search for \r\n\r\n
        if (buffer.length < 4)
            return -1;
        for (int i = 0; i < buffer.length; i++) {
            if (i > 4 && buffer[i] == 10) {
                if (buffer[i - 1] == 13 && buffer[i - 2] == 10
                        && buffer[i - 3] == 13) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first session with the same host, destination port and client source port, or
     * null.
     */
    public Session findSession(String host, short dstport, short srcport) {
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            if (s.host.equals(host) && dstport == s.dstPort
                    && srcport == s.srcPort) {
                return s;
            }
        }
        return null;
    }

    /**
     * Matches by channel identity; the port read and the two log calls do not change the result.
     */
    public Session findSessionByChannel(SocketChannel channel) {
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            if (s.channel == channel
            ) {
                short port = (short)channel.socket().getPort();
                if( s.srcPort == port){
                    Log.e("x","");
                }else{
                    Log.e("x","");
                }
                return s;
            }
        }
        return null;
    }

    /**
     * Handles one read event. A negative read means the client closed and, like any parse error,
     * goes through the catch block. Only a chunk longer than 20 bytes whose first 20 bytes contain
     * a method word is parsed, and a session is created only when the channel has none; later
     * chunks reuse it.
     */
    public void handleRead(SelectionKey key) {

        SocketChannel channel = (SocketChannel) key.channel();
        // Buffers are new for each event, so nothing carries over between reads except through the
        // session.
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize - 100);
        GrowableBuffer growableBuffer = new GrowableBuffer(bufferSize - 100);
        try {
            int readBytes = channel.read(buffer);
            if (readBytes < 0) throw new java.io.EOFException(); // the client closed: end it below
            if (readBytes > 0) {// is there anything to read?
                buffer.flip();
                growableBuffer.append(buffer.array(), readBytes);
                buffer.clear();
            }

            if (growableBuffer.getSize() > 0) {
                byte[] fullRequest = growableBuffer.copyRange(0,
                        growableBuffer.getSize());
                Session session = findSessionByChannel(channel);
                if (growableBuffer.getSize() > 20) {
                    byte[] headerStart = new byte[20];
                    System.arraycopy(fullRequest, 0, headerStart, 0, 20);
                    if (looksLikeHttp(headerStart))// Look for a new
                    // connection request.
                    {
                        String request = new String(fullRequest);
                        //判断是否是HTTP请求
                        if (request.length() > 0) {
                            String[] requestLines = request.split("\n");
                            // At least one non-empty line must follow the request line, since
                            // split drops trailing empty strings.
                            if (requestLines.length > 1) {
                                String[] tokens = requestLines[0].split(" ");
                                String path = "";
                                int port = 80;
                                if (tokens.length >= 2) {
                                    String requestType = tokens[0];
                                    if (requestType.equals("CONNECT")
                                            || requestType.equals("GET")
                                            || requestType.equals("POST")
                                            || requestType.equals("HEAD")
                                            || requestType.equals("PUT")
                                            || requestType.equals("DELETE")
                                            || requestType.equals("PATCH")
                                            || requestType.equals("MOVE")
                                            || requestType.equals("COPY")
                                            || requestType.equals("LINK")
                                            || requestType.equals("UNLINK")
                                            ) {
                                        path = tokens[1].trim();
                                        String host = path;
                                        host = host.replace("\r", "");
                                        host = host.replace("http://", "");
                                        host = host.replace("https://", "");
                                        int slashIndex = host.indexOf("/");
                                        if (slashIndex >= 0
                                                && slashIndex < host.length()
                                                ) {
                                            host = host.substring(0, slashIndex);
                                        }
                                        String[] hostSplitByPort = host
                                                .split(":");
                                        // Client ports above 32767 turn negative in the cast;
                                        // findSession and writeToClient compare the same short
                                        // form.
                                        short srcPort = (short)channel.socket().getPort();
                                        if (hostSplitByPort.length >= 2) {
                                            host = hostSplitByPort[0];
                                            // A non-numeric port throws NumberFormatException,
                                            // which closes the channel in the catch block.
                                            port = Integer
                                                    .valueOf(hostSplitByPort[1]);
                                        }
                                        if (session == null) {
                                            if (hostSplitByPort.length >= 1) {
                                                host = hostSplitByPort[0];
                                                if (requestType.length() > 0) {
                                                    if (host.contains("google")){
                                                    }
                                                    Session newSession = new Session();
                                                    newSession.host = host;
                                                    newSession.dstPort = (short) port;
                                                    newSession.channel = channel;
                                                    newSession.selectionKey = key;
                                                    newSession.srcPort = srcPort;
                                                    Log.i(TAG,"new session from port " + srcPort);
                                                    sessions.add(newSession);
                                                    session = newSession;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // Chunks from a channel that has no session are dropped here.
                if (session != null) {
                    session.lastRequest = fullRequest;
                    if (listener != null) {
                        // The counter advances only when a listener is set.
                        session.bytesFromClient += fullRequest.length;

                        listener.onDataReceived(session);
                    }

                }

            }

        } catch (Exception e) {
            Log.d("HTTP", "客户端断开http连接！！！！");
            // The listener gets the channel's session, or null if it never had one; the lookup
            // must come before closeSession removes it.
            if (listener != null) {
                listener.onSessionClosed(findSessionByChannel(channel));
            }
            closeSession(channel);
            try { channel.close(); } catch (Exception ce) { } // also one that never became a session
            e.printStackTrace();
        }
    }

    /**
     * Same method list that handleRead checks inline against the first token.
     */
    public boolean isHttpMethod(String method) {
        return method.equals("CONNECT")
                || method.equals("GET")
                || method.equals("POST")
                || method.equals("HEAD")
                || method.equals("PUT")
                || method.equals("DELETE")
                || method.equals("PATCH")
                || method.equals("MOVE")
                || method.equals("COPY")
                || method.equals("LINK")
                || method.equals("UNLINK");
    }

    /**
     * Matches a method word anywhere in the text, not only at its start.
     */
    public boolean looksLikeHttp(byte[] data) {


        String text = new String(data);
        if (text.contains("CONNECT")
                || text.contains("GET")
                || text.contains("POST")
                || text.contains("HEAD")
                || text.contains("PUT")
                || text.contains("DELETE")
                || text.contains("PATCH")
                || text.contains("MOVE")
                || text.contains("COPY")
                || text.contains("LINK")
                || text.contains("UNLINK")
                )
            return true;

        return false;
    }

    /**
     * Blocking DNS lookup giving each address in text form, or null for an unknown host.
     */
    public String[] resolveHost(String host) {
        String[] ipList = null;
        try {
            InetAddress addrs[] = InetAddress.getAllByName(host);
            if (addrs != null && addrs.length > 0) {
                ipList = new String[addrs.length];
                for (int i = 0; i < addrs.length; i++) {
                    ipList[i] = addrs[i].getHostAddress();
                }

                return ipList;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Closes and removes sessions on this channel; if close throws, that session stays in the
     * list.
     */
    public void closeSession(SocketChannel channel) {
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            if (s.channel == channel) {
                try {
                    s.channel.close();
                    sessions.remove(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Blocks the caller for the life of the proxy; a select returning 0 just loops again. Any
     * exception that reaches the outer catch ends the loop and returns.
     */
    public void start(Listener listener) {
        this.listener = listener;
        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 2222));
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);

            while (true) {
                int num = selector.select();
                if(num == 0){
                    continue;
                }
                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // The accepted channel gets no session yet; handleRead creates one when it
                    // parses the first request line.
                    if (key.isAcceptable()) { // a connection request
                        ServerSocketChannel server = (ServerSocketChannel) key
                                .channel();
                        SocketChannel channel = server.accept();
                        channel.configureBlocking(false);
                        channel.register(key.selector(), SelectionKey.OP_READ);
                        Log.i(TAG,"New Accept port from " + channel.socket().getPort());
                    }

                    if (key.isValid() && key.isReadable()) { // data is
                        // available
                        // read
                        // client
                        // packet
                        handleRead(key);
                    }
                    // The selector never clears its selected-key set, so without this removal the
                    // key would be handled again on the next pass.
                    keyIterator.remove();

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Setup HTTP Server Faild!!!");
            e.printStackTrace();
            return;
        }


    }

    /**
     * Acts only while the server channel is open; errors while closing are ignored.
     */
    public void stop(){

        if(serverChannel != null){
            try {
                serverChannel.close();
                serverChannel = null;
                sessions.clear();
                for (SelectionKey key : selector.keys()) { // every client, a session or not
                    key.channel().close();
                }
                selector.close(); // wakes start's select, which then ends
            }catch (Exception e){

            }
        }
    }

    /**
     * Writes data[offset, offset + length) to each session whose host, destination port and source
     * port match; hostname is decoded with the platform default charset. write repeats until the
     * buffer is drained, and a write error closes that session's channel.
     */
    public void writeToClient(final byte[] data, int offset, int length, short dstport, short srcport, byte[] hostname) {

        String host = new String(hostname);
        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            if (s.host.equals(host) && dstport == s.dstPort
                    && srcport == s.srcPort) {
                try {
                    ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
                    int writeLength = s.channel.write(bb);
                    while (bb.hasRemaining()) { // non-blocking: what did not fit in the socket's buffer goes next
                        writeLength += s.channel.write(bb);
                    }

                    if(writeLength > 0){
                        Log.i(TAG,"写回客户端 "+ writeLength);
                    }

                    if(writeLength < 0){
                        Log.e(TAG,"App Socket 关闭,写回客户端 ");
                        closeSession(s.channel);
                    }
                } catch (Exception ne) {
                    closeSession(s.channel);
                }

            }
        }

    }


}
