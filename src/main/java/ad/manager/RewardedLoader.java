/*
 * Runnable that AdmobProvider.loadRewarded posts to the UI thread. It starts an asynchronous
 * rewarded load for the provider's unit id and hands the result to a RewardedLoadCallback bound to
 * this loader.
 */
package ad.manager;

import android.app.Activity;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedLoader implements Runnable {
    public final AdmobProvider provider;
    public final Activity activity;
    public final LoadListener callback;

    public RewardedLoader(AdmobProvider provider, Activity activity, LoadListener callback) {
        this.provider = provider;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        RewardedAd.load(activity, provider.getConfig().unitId, adRequest, new RewardedLoadCallback(this));
    }
}
