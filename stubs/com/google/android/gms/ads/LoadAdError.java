package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK class LoadAdError: why an ad failed to load.
 */
public class LoadAdError extends AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The error a load gets for a missing ad unit id, or null when the id is usable. */
    public static LoadAdError forUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: empty ad unit id", DOMAIN);
        }
        return null;
    }
}
