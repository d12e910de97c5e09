/*
 * Handles the SDK's rewarded load result for one RewardedLoader and writes it into that loader's
 * AdmobProvider. It stores or clears the ad, clears the loading flag, notifies the loader's
 * LoadListener, then updates config.loaded.
 */
package ad.manager;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedLoadCallback extends RewardedAdLoadCallback {
    public final RewardedLoader loader;
    public RewardedLoadCallback(RewardedLoader rewardedLoader) {
        this.loader = rewardedLoader;
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
        loader.provider.setRewardedAd(rewardedAd);
        loader.provider.loading = false;
        Log.d("AD", "onAdLoaded");
        if (loader.callback != null) {
            loader.callback.onLoadFinished(loader.provider, true);
        }
        // Set after the listener returns, so isLoaded inside the listener still gives the
        // previous value.
        loader.provider.getConfig().loaded = true;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        Log.d("AD", loadAdError.getMessage());
        loader.provider.loading = false;
        // Clearing on failure makes showRewarded return false instead of showing an ad left over
        // from an earlier load.
        loader.provider.setRewardedAd(null);
        if (loader.callback != null) {
            loader.callback.onLoadFinished(loader.provider, false);
        }
        // Like the success path, this runs after the listener, so isLoaded inside the listener
        // still gives the previous value.
        loader.provider.getConfig().loaded = false;
    }
}
