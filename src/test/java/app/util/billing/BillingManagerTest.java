/*
 * Tests BillingManager against FakeStore, which provides a loopback responder for verification
 * requests and a store client that returns the purchases it owns. Each test creates its Responder
 * before calling FakeStore.install. The Responder constructor points ServerManager.baseUrl at its
 * port, and install then replaces the singletons and the billing client. Statuses reach the
 * statuses list through the listener that manager() sets, and stop() shuts down the test's
 * responder.
 */
package app.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.UserDataManager;
import app.util.billing.BillingManager.PayStatus;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Milliseconds, while the stored VIP expiry is in seconds: 2000000000000 / 1000 = 2000000000,
     * which still fits in an int (maximum 2147483647).
     */
    private static final long EXPIRY = 2000000000000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The listener can run off the test thread, because the awaits below poll for it, so the list
     * must tolerate concurrent adds and reads.
     */
    private final List<PayStatus> statuses = new CopyOnWriteArrayList<>();
    /**
     * Each test assigns this before anything else, since stop() dereferences it.
     */
    private FakeStore.Responder responder;

    @After
    public void stop() {
        responder.server.stop(0);
    }

    private Purchase purchase(int state, boolean acknowledged, String token) {
        return new Purchase(state, acknowledged, token, Arrays.asList("com.zalvolio.lanlarex.month"));
    }

    private BillingManager manager() {
        // Call this only after FakeStore.install, which discards the old singleton; a listener set
        // earlier would sit on an instance that is no longer used.
        BillingManager manager = BillingManager.getInstance();
        manager.listener = (status, product) -> statuses.add(status);
        return manager;
    }

    @Test
    public void restoreVerifiesABoughtPlan() throws Exception {
        responder = new FakeStore.Responder(FakeStore.paid(EXPIRY));
        FakeStore.install(app, purchase(1, true, "tok-old"));

        // The FakeStore client answers the purchases query with the owned tok-old purchase, and
        // its verification then goes to the responder in the background.
        BillingManager.getInstance().restorePurchases();

        // Polls because the restore completes on another thread; the expiry is compared in
        // seconds.
        FakeStore.await(() -> UserDataManager.getInstance().getVipExpireTime(app) == (int) (EXPIRY / 1000));
        // Requests are stored decoded, so the first one is the plain JSON built for tok-old, with
        // the product id formed as the package name plus ".month".
        JSONObject sent = new JSONObject(responder.requests.get(0));
        assertEquals("tok-old", sent.getString("token"));
        assertEquals("com.zalvolio.lanlarex", sent.getString("packageName"));
        assertEquals("com.zalvolio.lanlarex.month", sent.getString("productId"));
    }

    @Test
    public void verifyPurchaseByAnswer() throws Exception {
        responder = new FakeStore.Responder(FakeStore.paid(EXPIRY));
        FakeStore.install(app);
        BillingManager manager = manager();

        // Here verification runs on the calling thread, so the expiry is already stored when the
        // call returns.
        assertTrue(manager.verifyPurchase(purchase(1, false, "t")));
        assertEquals((int) (EXPIRY / 1000), UserDataManager.getInstance().getVipExpireTime(app));

        responder.answer = "{\"code\":1,\"msg\":\"refused\"}";
        assertFalse(manager.verifyPurchase(purchase(1, false, "t")));

        // an empty body fails without a status
        responder.answer = "";
        assertFalse(manager.verifyPurchase(purchase(1, false, "t")));

        // With the server stopped the request cannot connect, so verification fails and still
        // reports a status.
        responder.server.stop(0);
        assertFalse(manager.verifyPurchase(purchase(1, false, "t")));

        // Trace of statuses: a success from the paid answer, Failed_Normal from code 1, none from
        // the empty body, and Failed_Normal from the stopped server.
        assertEquals(Arrays.asList(PayStatus.Pay_Statue_Succeed, PayStatus.Pay_Statue_Failed_Normal,
                PayStatus.Pay_Statue_Failed_Normal), statuses);
    }

    @Test
    public void acknowledgesOnlyANewVerifiedPurchase() throws Exception {
        responder = new FakeStore.Responder(FakeStore.paid(EXPIRY));
        FakeStore.Client client = FakeStore.install(app);
        BillingManager manager = manager();

        // State 2, a pending purchase, sends no request. The already acknowledged purchase is
        // verified, which gives the first status, but it is not acknowledged again.
        manager.handlePurchase(purchase(2, false, "pending"));
        manager.handlePurchase(purchase(1, true, "acknowledged"));
        FakeStore.await(() -> statuses.size() == 1);
        responder.answer = "{\"code\":1}";
        manager.handlePurchase(purchase(1, false, "refused"));
        FakeStore.await(() -> statuses.size() == 2);
        responder.answer = FakeStore.paid(EXPIRY);
        manager.handlePurchase(purchase(1, false, "new"));
        FakeStore.await(() -> client.acks.get() == 1);

        // Gives a late acknowledgement or request time to arrive; the counts show only "new" was
        // acknowledged, out of the three verifications acknowledged, refused and new.
        Thread.sleep(100);
        assertEquals(1, client.acks.get());
        assertEquals(3, responder.requests.size());
    }
}
