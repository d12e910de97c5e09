/*
 * Robolectric tests of the LPayAC payment screen, driven through FakeStore. The first test checks
 * the VIP expiry label and the three plan rows with their prices and discount badges, then expects
 * a failure dialog when a plan is clicked with no purchase installed. The second installs a yearly
 * purchase and starts a local responder that answers verification, then checks the success dialog,
 * that the activity finishes, the stored expiry and the token sent. After setup and after each
 * click, the main looper is idled so posted work and dialogs run before any assertion.
 */
package com.zalvolio.lanlarex.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.util.UserDataManager;
import app.util.billing.FakeStore;

import com.android.billingclient.api.Purchase;
import com.zalvolio.lanlarex.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LPayACTest {
    /**
     * Application context shared by both tests for FakeStore and UserDataManager calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Casts the found view to TextView, so the id must name a TextView inside the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** With the billing stand-in: the plans with store prices and badges, nothing bought. */
    @Test
    public void plansShowStorePricesAndAPurchaseNotMadeFails() {
        FakeStore.reset(app);
        // Stored before the activity is built, because the label assertion below expects this
        // value on first display.
        UserDataManager.getInstance().setVipExpireTime(app, 2000030800); // May 18 2033, 12:00 UTC

        LPayAC pay = Robolectric.buildActivity(LPayAC.class).setup().get();
        // Runs work posted during setup so the label and list are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("VIP May/18/2033", ((TextView) pay.findViewById(R.id.lbVipDes)).getText().toString());
        ListView list = pay.listView;
        // Lays out the adapter's rows as children; without it getChildCount would be zero and the
        // row string empty.
        shadowOf(list).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row adds "description price discount|", so the expected string fixes both the
            // order and the count of three rows.
            rows.append(text(row, R.id.lbDes)).append(' ').append(text(row, R.id.lbPriceNow)).append(' ')
                    .append(text(row, R.id.lbDisCount)).append('|');
        }
        assertEquals("Weekly VIP $1.99 SAVE 30%|Monthly VIP $5.99 SAVE 50%|Yearly VIP $29.99 SAVE 60%|",
                rows.toString());

        // Position 1 is the Monthly row.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscription failed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Paid: a purchase made here is verified by the backend, its expiry stored. */
    @Test
    public void aVerifiedPurchaseStoresTheExpiryAndSucceeds() throws Exception {
        // Milliseconds; the assertion on the stored expiry expects 2100000000000 / 1000 =
        // 2100000000.
        long expiry = 2100000000000L;
        // The responder's server is stopped in the finally block so it goes down even when an
        // assertion fails.
        FakeStore.Responder responder = new FakeStore.Responder(FakeStore.paid(expiry));
        try {
            // The installed purchase carries token "tok-1" for the yearly SKU, the row clicked
            // below.
            FakeStore.Client store = FakeStore.install(app,
                    new Purchase(1, false, "tok-1", Arrays.asList(LPayAC.getYearSkuId())));
            LPayAC pay = Robolectric.buildActivity(LPayAC.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(pay.listView).populateItems();

            shadowOf(pay.listView).performItemClick(2);
            // Blocks until the store has recorded exactly one acknowledgement; idling the looper
            // alone would not wait for it.
            FakeStore.await(() -> store.acks.get() == 1);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Subscription succeeded",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(pay.isFinishing());
            assertEquals(2100000000, UserDataManager.getInstance().getVipExpireTime(app));
            // The first request the responder received is a JSON body whose "token" field holds
            // the purchase token.
            assertEquals("tok-1", new JSONObject(responder.requests.get(0)).getString("token"));
        } finally {
            responder.server.stop(0);
        }
    }
}
