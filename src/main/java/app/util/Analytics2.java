package app.util;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvolio.lanlarex.MainActivity;

/**
 * Gives the app's FirebaseAnalytics, made from MainActivity.instance once there is one.
 */
public class Analytics2 {

    public static FirebaseAnalytics getAnalytics() {
        if (MainActivity.instance == null) {
            return null;
        }
        return FirebaseAnalytics.getInstance(MainActivity.instance);
    }
}
