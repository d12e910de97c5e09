/*
 * Stand-in for the AppsFlyer attribution client (com.appsflyer.AppsFlyerLib): each event and its
 * values are written to the log under the tag "AppsFlyer"; nothing is sent anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** Logs "event {key=value, ...}"; null values log the event with none. */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + (eventValues == null ? "{}" : eventValues.toString()));
    }
}
