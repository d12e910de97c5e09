/*
 * Checks the Analytics helpers through the Robolectric log. Once MainActivity has been created,
 * plain events, events with a message and sub-statuses appear under both log tags in the expected
 * form. Before that, nothing is logged.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalvolio.lanlarex.MainActivity;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private BackendServer backend;

    @After
    public void tearDown() {
        // The main screen's static instance is cleared, so a later test starts with no main screen
        // and no analytics client.
        MainActivity.instance = null;
        if (backend != null) {
            backend.stop();
        }
    }

    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The screens' events reach both stand-ins once the main screen exists. */
    @Test
    public void screenEventsReachFirebaseAndAppsFlyer() throws Exception {
        backend = new BackendServer(0).start();
        // MainActivity fetches the server list as it starts, so the backend URL is pointed at the
        // local server first.
        ServerManager.baseUrl = backend.baseUrl();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Analytics.getAnalytics());

        Analytics.logEvent("VIP_get_products_true");
        Analytics.logEventWithMessage("VIP_Error", "no network");
        Analytics.logSubStatus(Analytics.SubStatus.Event_Sub_Status_Succeed);

        // Each line holds the event name and its parameters; the sub status is sent under
        // Event_Sub_Status with the value 3 for Succeed.
        assertEquals(List.of("VIP_get_products_true {}", "VIP_Error {Message=no network}",
                "Event_Sub_Status_Succeed {Event_Sub_Status=3}"), logged("FirebaseAnalytics"));
        // This tag gets no sub status line, and its message key is in lower case.
        assertEquals(List.of("VIP_get_products_true {VIP_get_products_true=}", "VIP_Error {message=no network}"),
                logged("AppsFlyer"));
    }

    /** Before the main screen exists there is no analytics client and nothing is logged. */
    @Test
    public void nothingIsLoggedBeforeTheMainScreen() {
        // Without a main screen, getAnalytics returns null and all three log calls do nothing.
        assertNull(Analytics.getAnalytics());
        Analytics.logEvent("early");
        Analytics.logEventWithMessage("early", "m");
        Analytics.logSubStatus(Analytics.SubStatus.Event_Sub_Status_Tap);
        assertEquals(List.of(), logged("FirebaseAnalytics"));
        assertEquals(List.of(), logged("AppsFlyer"));
    }
}
