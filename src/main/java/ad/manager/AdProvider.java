/*
 * Contract for an ad backend. Load methods are asynchronous and report through a LoadListener.
 * Show methods return whether an ad was ready, then report through an AdEventListener. getConfig
 * and setConfig carry the unit settings, and onPause, onResume and destroy follow the hosting
 * Activity's lifecycle.
 */
package ad.manager;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public interface AdProvider {
    AdConfig EMPTY_CONFIG = null;
    AdConfig getConfig();
    void setConfig(AdConfig config);

    void loadInterstitial(Activity a, LoadListener l);
    boolean showInterstitial(Activity a, AdEventListener l);


    void loadRewarded(Activity a, LoadListener l);
    boolean isLoaded();
    boolean showRewarded(Activity a, AdEventListener l);

    void loadNative(Activity a, LoadListener l);
    View createNativeView(Activity a, FrameLayout frameLayout, LoadListener l);
    boolean showNativeAd(Activity a, FrameLayout frameLayout, AdEventListener l);

    boolean isLoading();
    boolean loadBanner(Activity a, FrameLayout frameLayout, AdEventListener listener);
    void destroy(Activity activity);

    void onPause(Activity a);
    void onResume(Activity a);
}
