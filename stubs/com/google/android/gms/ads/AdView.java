package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK class AdView: a banner View whose load reports loaded and
 * an impression on the main thread (or a LoadAdError for an empty unit id). A paused banner holds
 * its result until resumed; a destroyed one reports nothing more.
 */
public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private Runnable pendingResult;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.getWidth() * density));
        setMinimumHeight(Math.round(adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed) return;
        final LoadAdError error = LoadAdError.forUnitId(adUnitId);
        pendingResult = new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (error != null) {
                    adListener.onAdFailedToLoad(error);
                    return;
                }
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        };
        deliver();
    }

    private void deliver() {
        final Runnable result = pendingResult;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the result is delivered, so one set after loadAd hears it.
                if (destroyed || paused || pendingResult != result) return;
                pendingResult = null;
                result.run();
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingResult != null) deliver();
    }

    public void destroy() {
        destroyed = true;
        pendingResult = null;
    }
}
