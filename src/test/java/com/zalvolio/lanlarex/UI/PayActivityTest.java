/*
 * Robolectric test that PayActivity, opened by an explicit intent, launches the purchase of the
 * month plan during setup, which is seen as the first log entry under the "Billing" tag, and that
 * back finishes it.
 */
package com.zalvolio.lanlarex.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    /** Opened by its intent, it launches the purchase of the first plan; back closes it. */
    @Test
    public void launchesTheFirstPlanAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // Idled so that the launch, if it is posted, has logged before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("purchase flow launched: com.zalvolio.lanlarex.month",
                ShadowLog.getLogsForTag("Billing").get(0).msg);

        pay.onBackPressed();
        assertTrue(pay.isFinishing());
    }
}
