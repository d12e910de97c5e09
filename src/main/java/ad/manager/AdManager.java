/*
 * Coordinates ad configs, their providers and a daily impression cap. loadItems stores the
 * AdConfig list, and registerItem wraps each Google-platform config in an AdmobProvider that is
 * appended to the shared loadedAds list. requestAds picks configs by mode and type, starts one
 * LoadTask thread for each config that is neither loaded nor loading, and sleeps until their
 * callbacks have bumped a shared counter or about 20 seconds pass. showAd enforces the cap stored
 * in the "AD_Setting" preferences, then on the UI thread shows the first loaded provider in
 * loadedAds that matches the placement and type. An activity must first be set by initialize or
 * loadItems, and requestAds also needs loadItems to have run.
 */
package ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdManager {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    public static AdManager instance;
    public static String positionInsertNormal = "position_insert_normal";
    public static String positionVideoNormal = "position_video_normal";
    public static String positionNativeNormal = "position_native_normal";
    public static String positionBannerNormal = "position_banner_normal";
    public static String positionLocal = "position_local";
    public static String positionV = "position_v";
    public static String positionStart = "position_start";
    private int retryCount = 5;
    public static String adTag = "AD";
    public boolean preloading = false;
    /**
     * Daily cap that showAd compares with the stored impression count; setMaxImpressions changes
     * it.
     */
    private int maxImpressions = 100000;

    private Activity activity;
    private AdManagerListener adListener;
    private InterstitialAd interstitialAd;

    private NativeAd nativeAd;
    private final boolean debugMode = false;
    private String appId = "YOUR_APP_ID", placement = null;
    private NativeCustomFormatAd nativeCustomFormatAd;
    /**
     * Provider list shared with LoadTask and the load callbacks, which append to it. It holds
     * registered providers whether or not they have loaded, so hasLoadedAd and showAd test
     * isLoaded.
     */
    private final ArrayList<AdProvider> loadedAds = new ArrayList<>();
    private String sdkKey = null;
    private boolean sdkInitialized = false;
    /**
     * Configs from loadItems; while this is null, countLoadedAds returns 0 and requestAds returns
     * without loading.
     */
    private ArrayList<AdConfig> items;
    /**
     * In-memory copy of the "ad_impress_today" preference, reread by loadItems and
     * refreshImpressionsToday.
     */
    private int impressionsToday = 0;
    private int failCount = 0;
    private RewardedAd rewardedAd;

    public enum AdPlatform {
        Ad_Platform_Unknow,
        Ad_Platform_Google,
        Ad_Platform_AppLovin,
        Ad_Platform_Colony,
        Ad_Platform_IronSource,
        Ad_Platform_InMobi,
        Ad_Platform_Vungle,
        Ad_Platform_Smaato,
        Ad_Platform_Unity,
        Ad_Platform_AppDeal,
        Ad_Platform_Mopub
    }

    // Accessors used by the loading task and its callbacks
    public static Activity getActivity(AdManager manager) {
        return manager.activity;
    }

    public static AdManagerListener getAdListener(AdManager manager) {
        return manager.adListener;
    }

    public static ArrayList<AdProvider> getLoadedAds(AdManager manager) {
        return manager.loadedAds;
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * showAd calls this from onShown of interstitial and rewarded ads. It pre-increments the
     * counter and writes it with commit, which blocks until the preference is stored. It does
     * nothing before an activity is set.
     */
    public void incrementImpressions() {
        if (activity == null) return;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = activity.getSharedPreferences("AD_Setting", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putInt("ad_impress_today", ++impressionsToday);
        editor.commit();
    }

    /**
     * Ad_Type_All is a wildcard only in requestAds; countLoadedAds, hasLoadedAd and showAd compare
     * ad types exactly.
     */
    public enum AdType {
        AD_TYPE_Unknow,
        Ad_Type_Insert,
        Ad_Type_Video,
        Ad_Unit_Native,
        Ad_Unit_Splash,
        Ad_Unit_Banner,
        Ad_Type_All
    }

    /**
     * Counts configs whose provider reports loaded and whose ad type matches; returns 0
     * before loadItems. Every item must already have a provider, or the loop throws.
     */
    public synchronized int countLoadedAds(AdType type) {
        if (items != null) {
            int c = 0;
            for (int i = 0; i < items.size(); i++) {
                AdConfig item = items.get(i);
                if (item.provider.isLoaded() && item.adType == type) c += 1;
            }
            return c;
        }
        return 0;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Keeps a rolling 24-hour window whose start is stored as whole seconds. With no stored start
     * (0), it records now and keeps the count; otherwise a window older than 86400 seconds resets
     * the count to 0 and restarts the window. It reads this.activity without a null check, so
     * initialize or loadItems must have run.
     */
    public int refreshImpressionsToday() {
        SharedPreferences prefs = activity.getSharedPreferences("AD_Setting", Context.MODE_PRIVATE);
        int startTime = prefs.getInt("time_impress_start", 0);
        impressionsToday = prefs.getInt("ad_impress_today", 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (startTime > 0) {
            long timeNow = System.currentTimeMillis() / 1000;
            long timestamp = timeNow - startTime;
            // Example: start 1000 and now 87401 give 86401 > 86400, so the count resets; at
            // exactly 86400 it does not.
            if (timestamp > 24 * 60 * 60) {
                impressionsToday = 0;
                editor.putInt("time_impress_start", (int) (System.currentTimeMillis() / 1000));
                editor.putInt("ad_impress_today", impressionsToday);
                editor.commit();
            }
        } else {
            editor.putInt("time_impress_start", (int) (System.currentTimeMillis() / 1000));
            editor.commit();
        }
        return impressionsToday;
    }

    /**
     * Always stores the activity and rereads the impression count, even when registration is
     * skipped.
     */
    public void loadItems(ArrayList<AdConfig> items, Activity activity) {
        this.activity = activity;
        SharedPreferences prefs = activity.getSharedPreferences("AD_Setting", Context.MODE_PRIVATE);
        impressionsToday = prefs.getInt("ad_impress_today", 0);
        // Re-registration is skipped when the stored list has the same size as the new one, even
        // if the contents differ. A different size registers every new item again and appends the
        // new providers to loadedAds next to the old ones.
        if (this.items != null && items.size() == this.items.size()) {
            return;
        }
        if (items != null) {
            this.items = items;
            for (AdConfig item : items) { // 遍历
                registerItem(item);
            }
        }
    }

    /**
     * Stores the listener, key and activity; sdkInitialized stays false, and onInitialized is not
     * reported, until the SDK completion callback runs.
     */
    public void initialize(Activity activity, final AdManagerListener listener, String appID, final String key) {
        this.placement = this.placement;
        this.sdkKey = key;
        this.adListener = listener;
        this.activity = activity;
        // 初始化 Admob 广告
        MobileAds.initialize(this.activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i("AD", "Init ADMob finished" + initializationStatus.toString());
                // Set only here, from the SDK's completion callback; isSdkInitialized reads it.
                sdkInitialized = true;
                if (listener != null) listener.onInitialized(true);
            }
        });
    }

    public void registerItem(AdConfig item) {
        // Only Google configs get a provider; other platforms leave item.provider unset, and
        // requestAds passes over them.
        if (item.platform == AdPlatform.Ad_Platform_Google) {
            // The provider joins loadedAds before any load starts, which is why readers of
            // loadedAds check isLoaded.
            AdmobProvider provider = new AdmobProvider();
            provider.setConfig(item);
            loadedAds.add(provider);
            item.provider = provider;
        }
        if (item.platform == AdPlatform.Ad_Platform_InMobi) {
        }
        if (item.platform == AdPlatform.Ad_Platform_Smaato) {
        }
        if (item.platform == AdPlatform.Ad_Platform_Unity) {
        }
        if (item.platform == AdPlatform.Ad_Platform_AppDeal) {
        }
    }

    public boolean hasLoadedAd(String mode, AdType type) {
        // Sorts a shallow copy so that the order of loadedAds, which showAd walks, is left
        // unchanged.
        ArrayList<AdProvider> success = (ArrayList<AdProvider>) loadedAds.clone();
        if (success == null || success.size() <= 0) return false;
        Collections.sort(success, new Comparator<AdProvider>() {
            @Override
            public int compare(final AdProvider object1, final AdProvider object2) {
                // Higher type values come first.
                if (object1.getConfig().type > object2.getConfig().type) return -1;
                else if (object1.getConfig().type == object2.getConfig().type) return 0;
                else return 1;
            }
        });
        Log.i("AD", "广告排序完毕");
        for (AdProvider provider : success) {
            // Returns true on the first loaded provider whose mode and ad type both match.
            if (provider.isLoaded() && provider.getConfig().mode.equals(mode) && provider.getConfig().adType == type)
                return true;
        }
        return false;
    }

    public boolean isSdkInitialized() {
        return this.sdkInitialized;
    }

    /**
     * This method and the two lifecycle methods below forward to every provider in loadedAds, in
     * list order.
     */
    public void onResume(Activity activity) {
        for (AdProvider ad : this.loadedAds) {
            ad.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (AdProvider ad : this.loadedAds) {
            ad.onPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (AdProvider ad : this.loadedAds) {
            ad.destroy(activity);
        }
    }

    /**
     * Synchronized with countLoadedAds, so a second caller waits. It also sleeps in one-second
     * steps, so it belongs off the UI thread.
     */
    public synchronized void requestAds(final AdManagerListener listener, String mode, AdType type) {
        if (activity == null) {
            Log.e("AD", "还没调用SDK初始化");
            return;
        }
        // A null listener keeps the previously stored one, which all the reports below use.
        if (listener != null) this.adListener = listener;
        if (items == null) return;

        ArrayList<AdConfig> loadeds = new ArrayList<>();
        for (AdConfig ad : items) {
            if (ad.provider == null) continue; // a platform with no provider here
            // A null mode matches every placement, and Ad_Type_All matches every ad type.
            if ((mode == null && (type == ad.adType || type == AdType.Ad_Type_All)) || ((ad.mode.equals(mode) && (type == ad.adType || type == AdType.Ad_Type_All)))) {
                loadeds.add(ad);
            }
        }
        // With no matching config, the listener gets a single onAdLoaded(null, false) and no
        // onAdsReady.
        if (loadeds.size() == 0) {
            if (this.adListener != null) {
                this.adListener.onAdLoaded(null, false);
            }
            return;
        }
        // A one-element array lets each LoadTask and its callback increment the same count;
        // finishCount records how many tasks were started.
        final int[] loadCount = {0};
        int finishCount = 0;
        // 遍历了每个广告,开始加载了
        for (AdConfig ad : loadeds) {
            if (!ad.provider.isLoaded() && !ad.provider.isLoading()) {
                finishCount++;
                new Thread(new LoadTask(this, ad, loadCount)).start();
            } else {
                // Configs that are already loaded, or still loading from an earlier request, are
                // reported at once as loaded and are not waited for.
                if (this.adListener != null) this.adListener.onAdLoaded(ad.provider, true);
            }
        }
        // Waits until every started task has counted in, or for 20 sleeps. Example: with 3 tasks,
        // if one callback never arrives, the loop breaks after about 20 seconds. An interrupted
        // sleep is not counted toward the 20.
        int loopCount = 0;
        while (loadCount[0] < finishCount) {
            if (loopCount < 20) {
                try {
                    Thread.sleep(1000);
                    loopCount += 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // Sent whether all loads finished or the wait timed out.
        if (this.adListener != null) this.adListener.onAdsReady();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    /**
     * The cap check runs on the calling thread; the search and show run on the UI thread. Only the
     * first matching provider in loadedAds order is used.
     */
    public void showAd(final Activity activity, final String placement, final AdType type, final AdEventListener listener, final FrameLayout container
    ) {
        if (activity == null) return;
        int todayImp = this.refreshImpressionsToday();
        // With the default cap of 100000, once the stored count reaches it the listener gets
        // onClosed and nothing is shown.
        if (todayImp >= this.maxImpressions) {
            if (listener != null) listener.onClosed();
            Log.e("AD", "Ex Max Impress!!!");
            return;
        }
        // 遍历广告列表,开始显示了
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < loadedAds.size(); i++) {
                    final AdProvider provider = loadedAds.get(i);
                    if (provider.isLoaded() && provider.getConfig().mode.equals(placement) && provider.getConfig().adType == type) {
                        Log.i("AD", "show ad " + provider.getConfig().unitId);
                        // onClicked on the caller's listener fires as soon as a match is found,
                        // before the show call.
                        if (listener != null) listener.onClicked(provider);
                        // For interstitials and rewarded videos, loaded is cleared on failure or
                        // dismissal, and an impression is counted only in onShown.
                        if (provider.getConfig().adType == AdType.Ad_Type_Insert) {
                            provider.showInterstitial(activity, new AdEventListener() {
                                @Override
                                public void onFailed(AdProvider adProvider, String reason) {
                                    provider.getConfig().loaded = false;
                                    if (listener != null) {
                                        listener.onFailed(provider, reason);
                                    }
                                }

                                @Override
                                public void onDismissed() {
                                    provider.getConfig().loaded = false;
                                    if (listener != null) listener.onDismissed();
                                }

                                @Override
                                public void onRewarded() {
                                    if (listener != null) {
                                        listener.onRewarded();
                                    }
                                }

                                @Override
                                public void onLoaded(AdProvider adProvider) {

                                }

                                @Override
                                public void onShown(AdProvider adProvider) {
                                    if (listener != null) listener.onShown(provider);
                                    incrementImpressions();
                                }

                                @Override
                                public void onClicked(AdProvider adProvider) {

                                }

                                @Override
                                public void onClosed() {
                                    if (listener != null) {
                                        listener.onClosed();
                                    }
                                }
                            });
                        }
                        if (provider.getConfig().adType == AdType.Ad_Type_Video) {
                            provider.showRewarded(activity, new AdEventListener() {
                                @Override
                                public void onFailed(AdProvider adProvider, String reason) {
                                    provider.getConfig().loaded = false;
                                    if (listener != null) listener.onFailed(provider, reason);
                                }

                                @Override
                                public void onDismissed() {
                                    Log.i("RADManager", "Dismiss");
                                    provider.getConfig().loaded = false;
                                    if (listener != null) listener.onDismissed();
                                }

                                @Override
                                public void onLoaded(AdProvider adProvider) {

                                }

                                @Override
                                public void onRewarded() {
                                    Log.i("RADManager", "on Earn");
                                    if (listener != null) listener.onRewarded();
                                }

                                @Override
                                public void onShown(AdProvider adProvider) {
                                    if (listener != null) listener.onShown(provider);
                                    incrementImpressions();
                                }

                                @Override
                                public void onClicked(AdProvider adProvider) {

                                }

                                @Override
                                public void onClosed() {
                                    if (listener != null) listener.onClosed();
                                }
                            });
                        }
                        // Native ads are marked not loaded right after the show call, without
                        // waiting for a callback.
                        if (provider.getConfig().adType == AdType.Ad_Unit_Native) {
                            provider.showNativeAd(activity, container, null);
                            provider.getConfig().loaded = false;
                        }
                        // Banners load into the container, with the caller's listener passed
                        // straight through.
                        if (provider.getConfig().adType == AdType.Ad_Unit_Banner) {
                            provider.loadBanner(activity, container, listener);
                        }
                        // Stops after the first provider whose placement and type match.
                        return;
                    }
                }
            }
        });
    }

    /**
     * onInitialized comes from initialize, onAdLoaded from requestAds and the load callbacks, and
     * onAdsReady from the end of requestAds.
     */
    public interface AdManagerListener {
        void onInitialized(boolean result);

        void onAdLoaded(AdProvider ad, Boolean couldLoad);

        void onAdsReady();

        void onAdShown(AdPlatform platform, boolean couldLoad);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
