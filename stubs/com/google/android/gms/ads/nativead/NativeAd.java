package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK class NativeAd: the headline and body of a loaded native
 * ad; destroy releases them.
 */
public class NativeAd {
    private String headline;
    private String body;

    public NativeAd(String headline, String body) {
        this.headline = headline;
        this.body = body;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public void destroy() {
        headline = null;
        body = null;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
