/*
 * Drives the free-time button of MainActivity against a local BackendServer. After a rewarded ad
 * loads, a click adds four hours, and lbTime shows them; a second reward within a minute adds
 * nothing. setUp clears the AdManager and UserDataManager singletons so that no ads or time carry
 * over from an earlier test.
 */
package com.zalvolio.lanlarex;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.manager.AdManager;
import app.util.ServerManager;
import app.util.UserDataManager;
import backend.BackendServer;
import testhost.VpnHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFreeTimeTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0).start();
        ServerManager.baseUrl = backend.baseUrl();
        AdManager.instance = null;
        UserDataManager.instance = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void rewardedAdAddsTimeShownOnTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView lbTime = main.findViewById(R.id.lbTime);
        assertEquals("Time left 00:00:00", lbTime.getText().toString());
        // The click only shows an ad once one has loaded, so the test waits for it here.
        VpnHost.await("a rewarded ad", 5000, () -> AdManager.getInstance().hasLoadedAd(AdManager.positionVideoNormal, AdManager.AdType.Ad_Type_Video));

        main.findViewById(R.id.btnFreeTime).performClick();
        // Runs the tasks posted to the main looper, so the reward and the label update are
        // finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        int left = UserDataManager.getInstance().getRemainingTime(main);
        // Four hours is 14400 s; up to 5 s may pass between the reward and this read.
        assertTrue(left > 4 * 3600 - 5 && left <= 4 * 3600);
        // Accepts 04:00:00 or any 03:59:5x, matching the same few seconds of slack.
        assertTrue(lbTime.getText().toString().matches("Time left 0(4:00:00|3:59:5\\d)"));

        // the dismissed ad asks for the next one; a second reward within the minute adds nothing
        VpnHost.await("a rewarded ad", 5000, () -> AdManager.getInstance().hasLoadedAd(AdManager.positionVideoNormal, AdManager.AdType.Ad_Type_Video));
        main.findViewById(R.id.btnFreeTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still at most four hours, so the second reward did not add time.
        assertTrue(UserDataManager.getInstance().getRemainingTime(main) <= 4 * 3600);
    }
}
