/*
 * Robolectric tests that an INSTALL_REFERRER broadcast reaches the app's receiver, which toasts
 * the "referrer" extra, or empty text when the extra is absent.
 */
package lanlarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /**
     * Sets the action on the caller's intent, then idles the main looper so the receiver has run
     * and toasted before the assertions.
     */
    private static void sendInstall(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setAction("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The install broadcast reaches the manifest's receiver, which toasts the referrer. */
    @Test
    public void installReferrerIsToasted() {
        sendInstall(new Intent().putExtra("referrer", "utm_source=google&utm_medium=cpc"));
        assertEquals("utm_source=google&utm_medium=cpc", ShadowToast.getTextOfLatestToast());
    }

    /** A broadcast without the extra still toasts, with empty text. */
    @Test
    public void missingReferrerToastsEmptyText() {
        sendInstall(new Intent());
        // Exactly one toast is shown even when the extra is missing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }
}
