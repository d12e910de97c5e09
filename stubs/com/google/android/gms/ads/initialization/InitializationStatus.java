package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK class InitializationStatus: whether the ad service is
 * ready.
 */
public class InitializationStatus {
    private final boolean ready;

    public InitializationStatus(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        return "InitializationStatus{ready=" + ready + "}";
    }
}
