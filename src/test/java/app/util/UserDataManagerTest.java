package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserDataManager data = UserDataManager.getInstance();

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private void stampAdded(int secondsAgo) {
        context.getSharedPreferences(UserDataManager.PREFS_NAME, 0).edit()
                .putInt(UserDataManager.KEY_ADD_NORMAL_TIME, now() - secondsAgo).commit();
    }

    /** A first run starts with no time, added time counts down, a refresh waits a minute. */
    @Test
    public void firstRunAddedTimeAndRefresh() {
        assertTrue(data.canRefresh(context));
        assertEquals(0, data.getRemainingTime(context));
        data.addTime(3600, context);
        assertEquals(3600, data.getRemainingTime(context), 1);
        assertFalse(data.canRefresh(context));
        assertFalse(data.isChina(context));
    }

    /**
     * The first run drops any stored end time; durations are kept within 0..12 h; a refresh is
     * allowed again 60 s after the last addition, not before.
     */
    @Test
    public void endTimeIsClampedAndRefreshWaitsAMinute() {
        context.getSharedPreferences(UserDataManager.PREFS_NAME, 0).edit()
                .putInt(UserDataManager.KEY_TIME, now() + 7200).commit();
        assertEquals(0, data.getRemainingTime(context));
        assertEquals(now(), data.getEndTime(context), 1);

        data.setEndTime(context, 13 * 3600);
        assertEquals(12 * 3600, data.getRemainingTime(context), 1);
        data.addTwoHours(context);
        assertEquals(12 * 3600, data.getRemainingTime(context), 1);
        data.setEndTime(context, -50);
        assertEquals(0, data.getRemainingTime(context));

        stampAdded(30);
        assertFalse(data.canRefresh(context));
        stampAdded(60);
        assertTrue(data.canRefresh(context));
    }

    /** The VIP expiry only moves later, and VIP time is counted from the backend's clock. */
    @Test
    public void vipExpiryMovesLaterAndCountsFromServerTime() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        try {
            ServerManager.baseUrl = backend.baseUrl();
            UserDataManager.startTime = 0;
            data.setVipExpireTime(context, now() + 3600);
            data.setVipExpireTime(context, now() + 60);
            assertEquals(now() + 3600, data.getVipExpireTime(context), 1);

            data.init(context);
            // Until init has the backend's clock, the usable time is the raw expiry.
            for (int i = 0; i < 100 && data.getVipCanUseTime(context) > 7200; i++) {
                Thread.sleep(50);
            }
            assertEquals(3600, data.getVipCanUseTime(context), 2);
            assertTrue(data.hasVipTime(context));

            UserDataManager.startTime = now() + 7200;
            data.setVipExpireTime(context, now() + 3700);
            assertFalse(data.hasVipTime(context));
        } finally {
            UserDataManager.startTime = 0;
            backend.stop();
        }
    }

    /** A Chinese network (MCC 460) or a Chinese locale counts as China. */
    @Test
    public void chinaByNetworkOrLocale() {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperator("46001");
        assertTrue(data.isChina(context));
        shadowOf(phone).setNetworkOperator("31026");
        assertFalse(data.isChina(context));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(data.isChina(context));
    }
}
