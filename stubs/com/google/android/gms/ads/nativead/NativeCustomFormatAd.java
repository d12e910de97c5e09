package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK interface NativeCustomFormatAd (the app only declares a
 * field of it).
 */
public interface NativeCustomFormatAd {
}
