package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK class FullScreenContentCallback: events of a shown
 * full-screen ad.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
