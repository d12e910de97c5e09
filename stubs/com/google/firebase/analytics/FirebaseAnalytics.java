/*
 * Stand-in for the Firebase analytics client (com.google.firebase.analytics.FirebaseAnalytics):
 * each event and its values are written to the log under the tag "FirebaseAnalytics"; nothing is
 * sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs "event {key=value, ...}"; a null bundle logs the event with no values. */
    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder("{");
        if (params != null) {
            for (String key : params.keySet()) {
                if (values.length() > 1) {
                    values.append(", ");
                }
                values.append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", name + " " + values.append('}'));
    }
}
