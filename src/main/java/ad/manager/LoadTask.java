/*
 * Runs on its own thread for one config chosen by requestAds and starts the provider load matching
 * the config's ad type, with a callback bound to this task. Banners are not fetched here: the
 * provider is appended to loadedAds and counted as done at once.
 */
package ad.manager;

import android.util.Log;

public class LoadTask implements Runnable {
    public final AdManager adManager;
    public final AdConfig config;
    /**
     * Other types, such as splash, never increment it, so requestAds waits out its timeout.
     */
    public final int[] counter;

    public LoadTask(AdManager adManager, AdConfig config, int[] counter) {
        this.adManager = adManager;
        this.config = config;
        this.counter = counter;
    }

    @Override
    public void run() {
        Log.i("AD", "will request " + config.unitId + " type " + config.adType);
        if (config.adType == AdManager.AdType.Ad_Type_Insert) {
            // 开始加载插屏了
            config.provider.loadInterstitial(AdManager.getActivity(adManager), new LoadInsertCallback(this));
        }

        if (config.adType == AdManager.AdType.Ad_Type_Video) {
            // 开始加载视频广告了
            config.provider.loadRewarded(AdManager.getActivity(adManager), new LoadVideoCallback(this));
        }
        if (config.adType == AdManager.AdType.Ad_Unit_Banner) {
            AdManager.getLoadedAds(adManager).add(config.provider);
            config.loaded = true;
            config.active = true;
            counter[0]++;
        }
        if (config.adType == AdManager.AdType.Ad_Unit_Native) {
            // 开始加载本地广告了
            config.provider.loadNative(AdManager.getActivity(adManager), new LoadNativeCallback(this));
        }
    }
}
