package app.util.billing;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.util.PayloadCodec;
import app.util.ServerManager;
import app.util.UserDataManager;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import d.b.a.c.b_2;
import d.b.a.c.c_2;
import d.b.a.c.d_2;
import d.b.a.c.g_2;
import d.b.a.c.h;
import d.b.a.c.n;
import d.b.a.c.o;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The paid side of billing, from test code alone: a verification responder on loopback and a store
 * client that owns purchases.
 */
public class FakeStore {

    /** The answer of a verification that succeeds with this expiry. */
    public static String paid(long expiryMillis) {
        return "{\"code\":0,\"content\":{\"expiryTimeMillis\":\"" + expiryMillis + "\"}}";
    }

    /**
     * Answers each verification with answer, PayloadCodec-encoded ("" gives an empty body), and keeps
     * the decoded requests. ServerManager.baseUrl is pointed at it.
     */
    public static class Responder {
        public final HttpServer server;
        public volatile String answer;
        public final List<String> requests = new CopyOnWriteArrayList<>();

        public Responder(String answer) throws IOException {
            this.answer = answer;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/verify", ex -> {
                requests.add(PayloadCodec.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                byte[] body = this.answer.isEmpty() ? new byte[0] : PayloadCodec.encode(this.answer).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            ServerManager.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        }
    }

    /**
     * A store where the owned purchases are bought: a purchases query answers them, a purchase flow
     * hands them to the purchases-updated listener, acknowledgements are counted.
     */
    public static class Client extends d_2 {
        private final o listener;
        public final List<Purchase> owned;
        public final AtomicInteger acks = new AtomicInteger();

        Client(Context context, o listener, Purchase... owned) {
            super(context, listener);
            this.listener = listener;
            this.owned = Arrays.asList(owned);
        }

        @Override
        public void l(String type, n listener) {
            listener.a(new h(0), owned);
        }

        @Override
        public h g(Activity activity, g_2 params) {
            listener.c(new h(0), owned);
            return new h(0);
        }

        @Override
        public void a(b_2 params, c_2 listener) {
            acks.incrementAndGet();
            listener.d(new h(0));
        }
    }

    /** Fresh singletons, BillingManager initialised as the app does (with the stand-in store). */
    public static BillingManager reset(Context context) {
        BillingManager.instance = null;
        UserDataManager.instance = null;
        UserDataManager.startTime = 0;
        ServerManager.instance = null;
        BillingManager.getInstance().init(context);
        return BillingManager.getInstance();
    }

    /** reset, then the stand-in's client replaced by a Client built with the same listener. */
    public static Client install(Context context, Purchase... owned) throws Exception {
        BillingManager manager = reset(context);
        Field listener = BillingManager.class.getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        Client client = new Client(context, (o) listener.get(manager), owned);
        Field field = BillingManager.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(manager, client);
        return client;
    }

    /** Waits up to 5 s for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
