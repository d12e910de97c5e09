/*
 * Keeps the user's time-based access in the SharedPreferences file "UserData", storing every time
 * as int seconds since the epoch. Normal access is an absolute end time under KEY_TIME. setEndTime
 * clamps a duration to 0–12 hours, stores now plus that duration and passes the result to
 * VpnManager; the add methods extend from getRemainingTime. VIP access keeps an expiry and a
 * precomputed can-use span measured from startTime, which init fills in on a background thread.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;

import vpn.proxy.VpnManager;

public class UserDataManager {

  public static String PREFS_NAME = "UserData";
  public static String KEY_TIME = "KeyUserData_Time";
  public static String KEY_VIP_CAN_USE_TIME = "KeyUserData_Vip_canUse_Time";
  public static String KEY_VIP_EXPIRE_TIME = "KeyUserData_VIP_Expire_Time";
  public static String KEY_HAVE_RUN = "KeyUserData_HaveRun";
  public static String KEY_ADD_NORMAL_TIME = "KeyUserData_AddNormalTime";
  public static String KEY_OPEN_COUNT = "User_Open_Count";


  public static UserDataManager instance;
  public static Context appContext;
  private Timer timer;
  /**
   * Start time in seconds taken from the server in init, falling back to the device clock; it
   * stays 0 until that thread sets it.
   */
  public static int startTime;
  public static UserDataManager getInstance() {
    if (instance == null) {
      instance = new UserDataManager();
    }
    return instance;
  }

  /**
   * Adds to the remaining time rather than to the stored end, so a past end time counts as 0. The
   * stamp written afterwards gates canRefresh.
   */
  public void addTime(int seconds, Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    setEndTime(context, getRemainingTime(context) + seconds);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_ADD_NORMAL_TIME, (int)(System.currentTimeMillis()/1000));
    editor.commit();

  }

  /**
   * Same as addTime(4 * 3600). For example, with 11 hours left the 15-hour total is clamped to 12
   * by setEndTime.
   */
  public void addFourHours(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    setEndTime(context, getRemainingTime(context) + 4 * 3600);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_ADD_NORMAL_TIME, (int)(System.currentTimeMillis()/1000));
    editor.commit();
  }

  /**
   * Unlike the other add methods, this one writes no refresh stamp, so canRefresh is unaffected.
   */
  public void addTwoHours(Context context) {

    setEndTime(context, getRemainingTime(context) + 2 * 3600);
  }

  public boolean canRefresh(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    int lastTime = settings.getInt(KEY_ADD_NORMAL_TIME, 0);

    // True when no stamp exists or when at least 60 seconds have passed since the last addTime or
    // addFourHours.
    return lastTime <= 0 || (int)(System.currentTimeMillis()/1000) - lastTime >= 60;
  }

  public int getRemainingTime(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

    // The first call ever consumes the first-run flag, resets the end time to now and returns 0.
    // Later calls return the end time minus now, floored at 0.
    boolean mm = checkFirstRun(context);
    if (mm) {
      setEndTime(context, 0);
      return 0;
    }

    if (settings == null) {
      setEndTime(context, 0);
      return 0;
    }

    int remainTime = (int)(settings.getInt(KEY_TIME, 0) - System.currentTimeMillis()/1000);



    remainTime = Math.max(remainTime, 0);

    return remainTime;
  }

  public int getEndTime(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    int endTime = settings.getInt(KEY_TIME, 0);
    return endTime;
  }

  public int getVipExpireTime(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    int endTime = settings.getInt(KEY_VIP_EXPIRE_TIME, 0);
    return endTime;
  }

  public int getVipCanUseTime(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    int refreshTime = settings.getInt(KEY_VIP_CAN_USE_TIME, 0);

    return refreshTime;
  }

  public void init(Context context) {
    appContext = context;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Fetches the server time on its own thread; a non-positive result falls back to the local
        // clock.
        int st = ServerManager.getInstance(null).fetchServerTime();
        if (st > 0) {
          startTime = st;
        } else {
          startTime = (int)(System.currentTimeMillis()/1000);
        }

        // The can-use span is the stored expiry minus startTime, rewritten on every init.
        int canUseTime = UserDataManager.this.getVipExpireTime(appContext) - startTime;
        UserDataManager.this.setVipCanUseTime(appContext,canUseTime);
      }
    }).start();

  }

  /**
   * Both checks are substring matches, so any code containing "460" or "cn" counts.
   */
  public boolean isChina(Context context) {
    return AppUtils.getMccCode(context).contains("460")
            || AppUtils.getCountryCode(context).contains("cn");
  }

  /**
   * Returns true only on the first call for this prefs file, because that call writes the flag;
   * every later call returns false.
   */
  public boolean checkFirstRun(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, 0);
        boolean ranBefore = sharedPref.getBoolean(KEY_HAVE_RUN, false);
        if (!ranBefore) {
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.putBoolean(KEY_HAVE_RUN, true);
          editor.commit();
        }
    return !ranBefore;
  }
  /**
   * Reads the stored span as it is, without measuring it against the current clock.
   */
  public boolean hasVipTime(Context context) {
    int vipcanUseTime = getVipCanUseTime(context);
    return  vipcanUseTime > 0 ;
  }

  public void setEndTime(Context context, int time) {
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
      if (time < 0) {
          time = 0;
      }

      if (time > 12 * 3600) {
        time = 12*3600;
      }

      SharedPreferences.Editor editor = settings.edit();
      // The clamped duration becomes an absolute end time. For example, a request of 20 hours is
      // stored as now + 43200.
      int endTime = (int)(time + System.currentTimeMillis()/1000);
      editor.putInt(KEY_TIME, endTime);
      editor.commit();

      VpnManager.getInstance().setSessionStart(endTime);

  }

  public void setVipExpireTime(Context context, int time) {

    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    int currentEndtime = settings.getInt(KEY_VIP_EXPIRE_TIME, 0);

    // Expiry only moves later; an earlier or equal time leaves both the expiry and the can-use
    // span unchanged.
    if (time > currentEndtime) {
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(KEY_VIP_EXPIRE_TIME, time);
      editor.commit();

      int canUseTime = time - startTime;
      this.setVipCanUseTime(context,canUseTime);
    }



  }

  public void setVipCanUseTime(Context context,int time) {

    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_VIP_CAN_USE_TIME, time);
    editor.commit();

  }

}
