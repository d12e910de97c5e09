/*
 * Sends app events to Firebase Analytics and AppsFlyer, both reached through the static
 * MainActivity.instance, so nothing is logged while that instance is null. logEvent and
 * logEventWithMessage report to both services. logSubStatus reports subscription status to
 * Firebase only.
 */
package app.util;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvolio.lanlarex.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

  public static String EVENT_SUB_PREFIX = "Event_Sub";
  public enum SubStatus {
    Event_Sub_Status_Tap,
    Event_Sub_Status_Failed_Cancel,
    Event_Sub_Status_Failed_Other,
    Event_Sub_Status_Succeed
  }
  /**
   * Gives the app's FirebaseAnalytics, made from MainActivity.instance once there is one.
   */
  public static FirebaseAnalytics getAnalytics() {
      if (MainActivity.instance == null) {
          return null;
      }
      return FirebaseAnalytics.getInstance(MainActivity.instance);
  }

  public static void logEvent(String event) {
      FirebaseAnalytics analytics = getAnalytics();
      if (analytics != null) {
          analytics.logEvent(event, null);
      }

      // AppsFlyer receives the event name itself as the single key, with an empty string as its
      // value.
      Map<String, Object> eventValue = new HashMap<>();
      eventValue.put(event, "");

      if (MainActivity.instance != null) {
          AppsFlyerLib.getInstance().logEvent(MainActivity.instance.getApplicationContext(),
                  event, eventValue);

      }
  }


  public static void logEventWithMessage(String event, String message) {
      FirebaseAnalytics analytics = getAnalytics();
      if (analytics != null) {
          Bundle params = new Bundle();
          // The message goes under "Message" for Firebase but under lower-case "message" for
          // AppsFlyer, so the two services see different keys.
          params.putString("Message", message);
          analytics.logEvent(event, params);
      }

      Map<String, Object> eventValue = new HashMap<>();
      eventValue.put("message", message);

      if (MainActivity.instance != null) {
          AppsFlyerLib.getInstance().logEvent(MainActivity.instance.getApplicationContext(),
                  event, eventValue);
      }
  }

  public static void logSubStatus(SubStatus status) {

      FirebaseAnalytics analytics = getAnalytics();
      if (analytics != null) {
          Bundle params = new Bundle();
          // The logged event name equals the enum constant's name, and its ordinal is sent as a
          // parameter. For example, Event_Sub_Status_Succeed logs under that name with value 3, so
          // reordering SubStatus changes the logged numbers.
          params.putInt("Event_Sub_Status", status.ordinal());
          String event = "";
          if (status == SubStatus.Event_Sub_Status_Failed_Cancel) {
            event = "Event_Sub_Status_Failed_Cancel";
          }
          if (status == SubStatus.Event_Sub_Status_Failed_Other) {
            event = "Event_Sub_Status_Failed_Other";
          }
          if (status == SubStatus.Event_Sub_Status_Succeed) {
            event = "Event_Sub_Status_Succeed";
          }
          if (status == SubStatus.Event_Sub_Status_Tap) {
            event = "Event_Sub_Status_Tap";
          }
          analytics.logEvent(event, params);
      }
  }

}
