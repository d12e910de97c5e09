/*
 * Puts the Google Mobile Ads SDK behind AdProvider for interstitial, rewarded, native and banner
 * ads. setConfig must come first, because every load reads config.unitId. Loads store the SDK ad
 * object in a field, report to a LoadListener, then set config.loaded. Shows consume that field
 * and pass SDK events on to an AdEventListener. The interstitial, rewarded and banner paths share
 * one listener field, so the latest call's listener receives all events. Rewarded loading goes
 * through RewardedLoader and RewardedLoadCallback, which write back through setRewardedAd and the
 * public loading field.
 */
package ad.manager;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class AdmobProvider implements AdProvider {
    /**
     * Every load path sets its loaded flag on success, and isLoaded reads that flag back.
     */
    private AdConfig config;
    /**
     * Holds the last loaded interstitial. It is cleared on dismissal or on a failed show, so
     * showInterstitial returns false until a new load completes.
     */
    private InterstitialAd interstitialAd;

    /**
     * Written by RewardedLoadCallback through setRewardedAd, and null after a dismissal, a failed
     * show or a failed load.
     */
    private RewardedAd rewardedAd;
    /**
     * Replaced on each native load; the previous ad is destroyed first.
     */
    private NativeAd nativeAd;
    private String tag = "Admob";
    /**
     * Only the interstitial and rewarded paths set and clear this flag. It is public so
     * RewardedLoadCallback can reset it.
     */
    public boolean loading = false;
    public AdEventListener listener;
    /**
     * Assigned inside loadInterstitial's runnable and read by both the interstitial and banner
     * callbacks. loadBanner never assigns it, so banner results go to whatever LoadListener the
     * last interstitial load left here.
     */
    public LoadListener loadCallback;

    @Override
    public AdConfig getConfig() {
        return config;
    }


    @Override
    public void setConfig(AdConfig config) {
        this.config = config;
    }

    /**
     * Package-private so RewardedLoadCallback, in the same package, can store or clear the loaded
     * ad.
     */
    void setRewardedAd(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    @Override
    public void loadInterstitial(Activity activity, LoadListener loadListener) {
        // Set before posting, so isLoading reports true even before the runnable has run.
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadCallback = loadListener;
                AdRequest adRequest = new AdRequest.Builder().build();
                // Asynchronous: exactly one of the two callbacks below runs when the SDK finishes.
                InterstitialAd.load(activity, config.unitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        loading = false;
                        AdmobProvider.this.interstitialAd = interstitialAd;
                        Log.i(tag, "onAdLoaded");
                        // The listener is notified before config.loaded changes, so isLoaded
                        // called inside onLoadFinished still returns the previous value.
                        if(loadCallback!= null){
                            loadCallback.onLoadFinished(AdmobProvider.this, true);
                        }
                        config.loaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loading = false;
                        Log.i(tag, loadAdError.getMessage() + " id " + config.unitId);
                        if(loadCallback!= null){
                            loadCallback.onLoadFinished(AdmobProvider.this, false);
                        }
                        config.loaded = false;
                    }
                });

            }
        });
    }

    @Override
    public boolean showInterstitial(Activity activity, AdEventListener l) {
        Log.i(tag, "will show ad " + config.unitId + " type" + config.adType);
        // With nothing loaded, it returns false and leaves the listener field untouched.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            listener = l;
            // Only dismissal and a failed show null the field; the shown event keeps it until the
            // ad is dismissed.
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("AD", "The ad was dismissed.");
                            interstitialAd = null; // an interstitial shows once
                            if(listener != null){
                                listener.onDismissed();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("AD", "The ad failed to show.");
                            interstitialAd = null;
                            if(listener != null){
                                listener.onFailed(AdmobProvider.this, adError.getMessage());
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("AD", "The ad was shown.");
                            if(listener != null){
                                listener.onShown(AdmobProvider.this);
                            }
                        }
                    });
            // True means the show was requested, not that it appeared; the outcome arrives through
            // the listener.
            return true;
        }
        return false;
    }

    @Override
    public void loadRewarded(Activity activity, LoadListener loadListener) {
        loading = true;
        activity.runOnUiThread(new RewardedLoader(this, activity, loadListener));
    }

    @Override
    public boolean isLoaded() {
        return config.loaded;
    }

    @Override
    public boolean showRewarded(Activity activity, AdEventListener l) {
        // The listener is stored before the null check, so even a false return replaces the
        // previous listener.
        this.listener = l;
        if (rewardedAd == null) {
            return false;
        }
        // The callback is attached before show, so the shown event reaches the listener.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("AD", "onAdDismissedFullScreenContent");
                rewardedAd = null; // a rewarded ad shows once
                if(listener != null){
                    listener.onDismissed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError a) {
                Log.d("AD", "onAdFailedToShowFullScreenContent");
                rewardedAd = null;
                if(listener != null){
                    listener.onFailed(AdmobProvider.this, a.getMessage());
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("AD", "onAdShowedFullScreenContent");
                if(listener!= null) listener.onShown(AdmobProvider.this);
            }
        });
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                Log.d("TAG", "The user earned the reward.");
                // Amount and type are read only into locals; the listener gets onRewarded with no
                // arguments.
                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();
                if(listener != null){ listener.onRewarded();}
            }
        });
        return true;
    }

    @Override
    public void loadNative(Activity activity, LoadListener l) {
        // Unlike the other loads, this builds the request on the calling thread and leaves the
        // loading flag alone. One listener stores the ad object, and a separate AdListener reports
        // success or failure to l.
        AdLoader.Builder builder = new AdLoader.Builder(activity, config.unitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Destroying the previous ad before replacing it releases the resources held by
                // the old one.
                if(AdmobProvider.this.nativeAd != null){
                    AdmobProvider.this.nativeAd.destroy();
                }
                AdmobProvider.this.nativeAd = nativeAd;
                AdmobProvider.this.config.loaded = true;
            }
        });
        // Native video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Domain, code and message are only logged; l receives just false.
                String error = String.format("domain: %s, code: %d, message: %s", adError.getDomain(), adError.getCode(), adError.getMessage());
                Log.i(tag, error);
                if(l != null){
                    l.onLoadFinished(AdmobProvider.this, false);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(l != null){
                    l.onLoadFinished(AdmobProvider.this, true);
                }
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Builds a vertical column of headline and body TextViews inside the NativeAdView. It
     * registers them as the headline and body asset views, then attaches the ad; only these two
     * assets are displayed.
     */
    private void renderNativeAd(NativeAd nativeAd, NativeAdView nativeAdView){
        TextView headline = new TextView(nativeAdView.getContext());
        headline.setText(nativeAd.getHeadline());
        TextView body = new TextView(nativeAdView.getContext());
        body.setText(nativeAd.getBody());
        LinearLayout column = new LinearLayout(nativeAdView.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(headline);
        column.addView(body);
        nativeAdView.addView(column);
        nativeAdView.setHeadlineView(headline);
        nativeAdView.setBodyView(body);
        // Called after the asset views are registered, so the view knows which children show which
        // asset.
        nativeAdView.setNativeAd(nativeAd);
    }

    @Override
    public View createNativeView(Activity activity, FrameLayout frameLayout, LoadListener loadListener) {
        // Makes a fresh NativeAdView on every call from the current nativeAd, which must be
        // non-null; showNativeAd checks this.
        NativeAdView adView = new NativeAdView(activity);
        renderNativeAd(nativeAd, adView);
        return adView;
    }

    @Override
    public boolean showNativeAd(Activity a, FrameLayout frameLayout, AdEventListener l) {
        if (nativeAd == null) return false;
        // The container is cleared so it holds only the new view. nativeAd is not consumed, so
        // repeated calls render the same ad again.
        frameLayout.removeAllViews();
        frameLayout.addView(createNativeView(a, frameLayout, null));
        return true;
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }
    /**
     * Holds at most one banner per provider; loadBanner destroys and replaces it.
     */
    public AdView bannerView = null;
    @Override
    public boolean loadBanner(Activity activity, FrameLayout container, AdEventListener l) {
        // The old banner is destroyed before a new one is created, so only one banner stays alive.
        if(bannerView != null){
            bannerView.destroy();
        }
        bannerView = new AdView(activity);
        bannerView.setAdSize(AdSize.BANNER);
        bannerView.setAdUnitId(config.unitId);
        container.removeAllViews();
        container.addView(bannerView);
        listener = l;
        // The request runs on the UI thread. The method returns true at once, whatever the load
        // outcome.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerView.loadAd(adRequest);
                // Set an AdListener for the AdView, so the Activity can take action when an ad has finished
                // loading.
                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if(loadCallback!= null){
                            loadCallback.onLoadFinished(AdmobProvider.this, true);
                        }
                        config.loaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        if(loadCallback!= null){
                            loadCallback.onLoadFinished(AdmobProvider.this, false);
                        }
                        config.loaded = false;
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Both onAdOpened and onAdImpression call onShown, so one banner can
                        // report shown more than once.
                        if(listener!= null){listener.onShown(AdmobProvider.this);}
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing the banner's opened content is reported as onDismissed.
                        if(listener!= null){listener.onDismissed();}
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        if(listener!= null){listener.onShown(AdmobProvider.this);}
                    }
                });
            }
        });

        return true;
    }

    @Override
    public void destroy(Activity activity) {
        if(bannerView != null){
            bannerView.destroy();
        }
        if(nativeAd != null){
            nativeAd.destroy();
        }
    }

    @Override
    public void onPause(Activity a) {
        // Only the banner view has pause and resume hooks; the other formats ignore these calls.
        if(bannerView != null){
            bannerView.pause();
        }
    }

    @Override
    public void onResume(Activity a) {
        if(bannerView != null){
            bannerView.resume();
        }
    }

}
