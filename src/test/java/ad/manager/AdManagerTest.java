/*
 * Exercises AdManager under Robolectric. The tests cover loading ads by placement and type through
 * the blocking requestAds, showing interstitial, rewarded, native and banner ads, the daily
 * impression cap kept in the AD_Setting preferences, and pause, resume and destroy reaching a
 * banner. Each callback from the manager and from shown ads is written as a short string into
 * events, and each test compares that list with the order it expects. requestAds runs on a worker
 * thread while the test idles the main looper, because the loads finish through the looper and
 * requestAds waits for them.
 */
package ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final AdManager.AdType INSERT = AdManager.AdType.Ad_Type_Insert;
    private static final AdManager.AdType VIDEO = AdManager.AdType.Ad_Type_Video;
    private static final AdManager.AdType NATIVE = AdManager.AdType.Ad_Unit_Native;
    private static final AdManager.AdType BANNER = AdManager.AdType.Ad_Unit_Banner;
    private static final AdManager.AdType ALL = AdManager.AdType.Ad_Type_All;

    /**
     * Written from the main looper and possibly from the worker thread running requestAds, and
     * read by the test thread, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private AdManager manager;

    private final AdManager.AdManagerListener managerListener = new AdManager.AdManagerListener() {
        @Override
        public void onInitialized(boolean result) {
            events.add("initialized " + result);
        }

        @Override
        public void onAdLoaded(AdProvider ad, Boolean couldLoad) {
            // A report with no provider shows as null, which is how a request that matched no
            // config shows in events.
            events.add("loaded " + (ad == null ? null : ad.getConfig().unitId) + " " + couldLoad);
        }

        @Override
        public void onAdsReady() {
            events.add("ready");
        }

        @Override
        public void onAdShown(AdManager.AdPlatform platform, boolean couldLoad) {
        }
    };

    private final AdEventListener showListener = new AdEventListener() {
        @Override
        public void onLoaded(AdProvider provider) {
        }

        @Override
        public void onDismissed() {
            events.add("dismissed");
        }

        @Override
        public void onRewarded() {
            events.add("rewarded");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }

        @Override
        public void onShown(AdProvider provider) {
            events.add("shown");
        }

        @Override
        public void onFailed(AdProvider provider, String error) {
            events.add("failed " + error);
        }

        @Override
        public void onClicked(AdProvider provider) {
            events.add("clicked");
        }
    };

    @Before
    public void setUp() {
        // AdManager is a static singleton. Clearing it gives each test a fresh manager with no
        // configs or loaded ads left over from the test before.
        AdManager.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = AdManager.getInstance();
    }

    private static AdConfig config(String unitId, AdManager.AdType type, String mode) {
        AdConfig config = new AdConfig();
        config.unitId = unitId;
        config.adType = type;
        config.platform = AdManager.AdPlatform.Ad_Platform_Google;
        config.mode = mode;
        return config;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** requestAds on a worker thread, as it blocks; the loads post to the main looper, idled here. */
    private long request(String mode, AdManager.AdType type) throws InterruptedException {
        long start = System.currentTimeMillis();
        Thread worker = new Thread(() -> manager.requestAds(managerListener, mode, type));
        worker.start();
        // Up to 3000 rounds of idle and a 10 ms sleep, about 30 seconds, drive the loads until the
        // worker exits; the final idle runs callbacks posted as it finished.
        for (int i = 0; i < 3000 && worker.isAlive(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse("requestAds still waiting", worker.isAlive());
        idle();
        // Elapsed milliseconds, which failedLoadsCountAsDone compares with a bound.
        return System.currentTimeMillis() - start;
    }

    @Test
    public void requestsThenShowsInterstitialRewardedNativeAndBanner() throws Exception {
        manager.initialize(activity, managerListener, "app-id", "sdk-key");
        idle();
        assertTrue(manager.isSdkInitialized());
        AdConfig insert = config("insert-1", INSERT, AdManager.positionInsertNormal);
        AdConfig video = config("video-1", VIDEO, AdManager.positionVideoNormal);
        manager.loadItems(new ArrayList<>(Arrays.asList(insert, video,
                config("native-1", NATIVE, AdManager.positionNativeNormal),
                config("banner-1", BANNER, AdManager.positionBannerNormal))), activity);
        // A null mode with Ad_Type_All requests every placement and type. Three load reports are
        // expected, and ready must come last.
        request(null, ALL);
        assertTrue(events.containsAll(Arrays.asList("initialized true",
                "loaded insert-1 true", "loaded video-1 true", "loaded native-1 true")));
        assertEquals("ready", events.get(events.size() - 1));

        events.clear();
        manager.showAd(activity, AdManager.positionInsertNormal, INSERT, showListener, null);
        idle();
        // An interstitial reports clicked, shown and dismissed, in that order, once the looper
        // runs.
        assertEquals(Arrays.asList("clicked", "shown", "dismissed"), events);
        // Showing the same provider again returns false, because each loaded ad shows once.
        assertFalse("a shown interstitial is spent", insert.provider.showInterstitial(activity, showListener));

        events.clear();
        manager.showAd(activity, AdManager.positionVideoNormal, VIDEO, showListener, null);
        idle();
        // A rewarded ad adds rewarded between shown and dismissed.
        assertEquals(Arrays.asList("clicked", "shown", "rewarded", "dismissed"), events);
        assertFalse("a shown rewarded ad is spent", video.provider.showRewarded(activity, showListener));

        FrameLayout nativeBox = new FrameLayout(activity);
        // A native ad needs no idle. showAd puts a NativeAdView into the box at once; its first
        // child is a column whose first two children are non-empty text views.
        manager.showAd(activity, AdManager.positionNativeNormal, NATIVE, showListener, nativeBox);
        assertTrue(nativeBox.getChildAt(0) instanceof NativeAdView);
        ViewGroup column = (ViewGroup) ((ViewGroup) nativeBox.getChildAt(0)).getChildAt(0);
        assertFalse(((TextView) column.getChildAt(0)).getText().toString().isEmpty());
        assertFalse(((TextView) column.getChildAt(1)).getText().toString().isEmpty());

        events.clear();
        FrameLayout bannerBox = new FrameLayout(activity);
        // A banner goes into the box as an AdView and reports clicked and shown, with no
        // dismissed.
        manager.showAd(activity, AdManager.positionBannerNormal, BANNER, showListener, bannerBox);
        idle();
        assertTrue(bannerBox.getChildAt(0) instanceof AdView);
        assertEquals(Arrays.asList("clicked", "shown"), events);
    }

    @Test
    public void dailyCapCountsShownAdsInA24HourWindow() throws Exception {
        // ad_impress_today counts shown ads, and time_impress_start holds the window start in
        // epoch seconds.
        SharedPreferences prefs = activity.getSharedPreferences("AD_Setting", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        manager.loadItems(new ArrayList<>(Collections.singletonList(
                config("insert-1", INSERT, AdManager.positionInsertNormal))), activity);
        // No window yet: it starts now and the count stands.
        prefs.edit().putInt("ad_impress_today", 3).commit();
        // With no start stored, refreshImpressionsToday sets the start to now and returns the
        // stored count of 3 unchanged.
        assertEquals(3, manager.refreshImpressionsToday());
        assertTrue(prefs.getInt("time_impress_start", 0) >= now);
        // Inside 24 hours the count stands; past them it resets and the window restarts.
        prefs.edit().putInt("time_impress_start", (int) (now - 86000)).commit();
        assertEquals(3, manager.refreshImpressionsToday());
        // 86000 seconds back is still inside the 86400-second day, so 3 stands. 86500 is past it,
        // so the count is written back as 0 and the start moves to now.
        prefs.edit().putInt("time_impress_start", (int) (now - 86500)).commit();
        assertEquals(0, manager.refreshImpressionsToday());
        assertEquals(0, prefs.getInt("ad_impress_today", -1));
        assertTrue(prefs.getInt("time_impress_start", 0) >= now);

        // An impression counts when the ad is shown, not when asked for.
        manager.setMaxImpressions(1);
        request(AdManager.positionInsertNormal, INSERT);
        // The impression is recorded only when the looper runs the show, so the count is 0
        // straight after showAd and 1 after idle.
        manager.showAd(activity, AdManager.positionInsertNormal, INSERT, showListener, null);
        assertEquals(0, prefs.getInt("ad_impress_today", -1));
        idle();
        assertEquals(1, prefs.getInt("ad_impress_today", -1));

        // At the cap a loaded ad is not shown: the caller gets onClosed.
        request(AdManager.positionInsertNormal, INSERT);
        // A second ad still loads at the cap, because the cap stops showing, not loading.
        assertTrue(manager.hasLoadedAd(AdManager.positionInsertNormal, INSERT));
        events.clear();
        manager.showAd(activity, AdManager.positionInsertNormal, INSERT, showListener, null);
        idle();
        assertEquals(Collections.singletonList("closed"), events);
    }

    @Test
    public void requestAndHasLoadedAdMatchPlacementAndType() throws Exception {
        // A platform with no provider here is passed over.
        AdConfig unity = config("insert-u", INSERT, AdManager.positionInsertNormal);
        // Same placement and type as insert-a, but on the Unity platform, so it never loads here.
        unity.platform = AdManager.AdPlatform.Ad_Platform_Unity;
        manager.loadItems(new ArrayList<>(Arrays.asList(unity,
                config("insert-a", INSERT, AdManager.positionInsertNormal),
                config("insert-b", INSERT, AdManager.positionStart),
                config("video-a", VIDEO, AdManager.positionInsertNormal))), activity);
        // Nothing matches: one report with no provider, and no onAdsReady.
        request(AdManager.positionVideoNormal, VIDEO);
        // video-a sits at positionInsertNormal, so a video request at positionVideoNormal matches
        // nothing. The one report has no provider and false.
        assertEquals(Collections.singletonList("loaded null false"), events);

        events.clear();
        request(AdManager.positionInsertNormal, INSERT);
        // Only insert-a matches both mode and type: insert-b has another placement, video-a
        // another type, and insert-u is skipped.
        assertEquals(Arrays.asList("loaded insert-a true", "ready"), events);
        assertTrue(manager.hasLoadedAd(AdManager.positionInsertNormal, INSERT));
        assertFalse(manager.hasLoadedAd(AdManager.positionStart, INSERT));
        assertFalse(manager.hasLoadedAd(AdManager.positionInsertNormal, VIDEO));

        // A null mode takes every placement; an ad already loaded is reported at once.
        events.clear();
        request(null, INSERT);
        // insert-a is reported again without a new load, followed by insert-b and then ready.
        assertEquals(Arrays.asList("loaded insert-a true", "loaded insert-b true", "ready"), events);

        // Ad_Type_All takes every type of the placement.
        request(AdManager.positionInsertNormal, ALL);
        // video-a shares positionInsertNormal, so Ad_Type_All loads it.
        assertTrue(manager.hasLoadedAd(AdManager.positionInsertNormal, VIDEO));
        // hasLoadedAd matches mode and type exactly: null and Ad_Type_All find nothing.
        assertFalse(manager.hasLoadedAd(null, INSERT));
        assertFalse(manager.hasLoadedAd(AdManager.positionInsertNormal, ALL));
    }

    @Test
    public void failedLoadsCountAsDone() throws Exception {
        manager.loadItems(new ArrayList<>(Arrays.asList(
                config("", INSERT, AdManager.positionStart),
                config("", VIDEO, AdManager.positionStart),
                config("", NATIVE, AdManager.positionStart))), activity);
        // requestAds stops waiting once every load has failed, well before its 20-second limit.
        assertTrue(request(AdManager.positionStart, ALL) < 10000);
        // Each failed load is still reported, with its unit id and false, and ready follows once
        // all three are done.
        assertEquals(Arrays.asList("loaded  false", "loaded  false", "loaded  false", "ready"), events);
        assertFalse(manager.hasLoadedAd(AdManager.positionStart, VIDEO));

        events.clear();
        manager.showAd(activity, AdManager.positionStart, VIDEO, showListener, null);
        idle();
        // With nothing loaded, showAd sends nothing at all to the listener, not even closed as it
        // does at the cap.
        assertTrue(events.isEmpty());
    }

    @Test
    public void theStatusBarTurnsTransparent() {
        AppUtils.setStatusBarTransparent(activity);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void lifecycleCallsReachTheBanner() throws Exception {
        manager.loadItems(new ArrayList<>(Collections.singletonList(
                config("banner-1", BANNER, AdManager.positionBannerNormal))), activity);
        request(AdManager.positionBannerNormal, BANNER);
        FrameLayout box = new FrameLayout(activity);

        // Paused before its load reports, the banner holds its impression until resumed.
        events.clear();
        manager.showAd(activity, AdManager.positionBannerNormal, BANNER, showListener, box);
        // Pausing right after showAd, before the looper runs, holds back the shown report: clicked
        // arrives, but shown waits for onResume.
        manager.onPause(activity);
        idle();
        assertEquals(Collections.singletonList("clicked"), events);
        manager.onResume(activity);
        idle();
        assertEquals(Arrays.asList("clicked", "shown"), events);

        // Destroyed, a banner reports nothing more.
        events.clear();
        manager.showAd(activity, AdManager.positionBannerNormal, BANNER, showListener, box);
        // Destroying right after showAd lets clicked through, but nothing after it.
        manager.onDestroy(activity);
        idle();
        assertEquals(Collections.singletonList("clicked"), events);
    }
}
