/*
 * Replacement for the app's backend server, for runs and tests on this machine: a small HTTP server
 * on loopback serving what app.util.ServerManager and ad.manager.TrackerClient call.
 *   GET  /api/time        the server's clock in epoch seconds, as text
 *   GET  /api/servers     the server list, from servers.json beside this file
 *   POST /api/verify      purchase verification, a PayloadCodec body; billing is not rebuilt here,
 *                         so it always refuses: {"code":1,...}, PayloadCodec-encoded
 *   GET  /tracker/s1.do   the tracker: records the query it gets
 * Run by hand: java -cp target/classes backend.BackendServer [port]
 */
package backend;

import app.util.PayloadCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    private final HttpServer server;
    private final List<String> trackerQueries = new CopyOnWriteArrayList<>();
    /** The last verification request the server got, decoded. */
    public volatile String lastVerifyRequest;

    /** Port 0 takes any free port. */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/time", ex -> answer(ex, String.valueOf(System.currentTimeMillis() / 1000)));
        server.createContext("/api/servers", ex -> answer(ex, read(BackendServer.class.getResourceAsStream("servers.json"))));
        server.createContext("/api/verify", ex -> {
            lastVerifyRequest = PayloadCodec.decode(read(ex.getRequestBody()));
            answer(ex, PayloadCodec.encode("{\"code\":1,\"msg\":\"purchase not verified\"}"));
        });
        server.createContext("/tracker/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("s1.do")) {
                trackerQueries.add(ex.getRequestURI().getRawQuery());
            }
            answer(ex, "ok");
        });
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What ServerManager.baseUrl is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    /** What TrackerClient.baseUrl is set to. */
    public String trackerUrl() {
        return "http://127.0.0.1:" + getPort() + "/tracker/";
    }

    /** The queries s1.do got, in order. */
    public List<String> trackerQueries() {
        return trackerQueries;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
        System.out.println("backend at " + backend.baseUrl() + ", tracker at " + backend.trackerUrl());
    }
}
