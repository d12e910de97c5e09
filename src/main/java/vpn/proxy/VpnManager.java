/*
 * Process-wide singleton that starts and stops the VPN service from an Activity. start saves the
 * server settings to SharedPreferences and asks VpnService.prepare for permission; if the user
 * must be asked it returns 1, and onActivityResult starts the service once request 100 comes back
 * with RESULT_OK. The running RVPNServer is handed in through setServer, which passes it the main
 * activity class and session start, and stop and getConnectionTime delegate to it.
 */
package vpn.proxy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.util.Log;

import com.fenrerio.ylvpncorelib.RVPNServer;

import java.util.Random;

public class VpnManager {

    public static VpnManager instance = null;
    public VpnStatusListener statusListener = null;
    public RVPNServer server = null;
    private Class<?> mainActivityClass = null;
    private Activity activity = null;
    private long sessionStart = 0;
    public Icon notificationIcon = null;
    public String statusText = "";
    public Bitmap notificationBitmap = null;

    /**
     * Returns null when no activity is attached or it is finishing, so no service is started from
     * it.
     */
    private Intent buildServiceIntent(){
        if( activity != null &&  !activity.isFinishing()){
            return new Intent(activity,RVPNServer.class);
        }

        return null;
    }

    /**
     * Created lazily on the first call.
     */
    public static VpnManager getInstance(){
        if(instance == null){
            instance = new VpnManager();
        }
        return instance;
    }

    public long getConnectionTime(){
       if(server == null){
            return 0;
       }else{
           return server.connectedDuration;
       }
    }

    public void attach(Class<?> mainPage,Activity act){
        mainActivityClass = mainPage;
        activity = act;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if( buildServiceIntent() != null){
                activity.startService(buildServiceIntent().setAction( "com.zalvolio.lanlarex.RVPNServer.START"));
            }
        }
    }

    /**
     * If a server is already set, its current status is reported at once instead of waiting for
     * the next change.
     */
    public void setStatusListener(VpnStatusListener statusListener) {
        this.statusListener = statusListener;
        if(server != null){
            statusListener.onStatusChanged( server.status);
        }
    }

    /**
     * The port is random: nextInt(99) gives 0 to 98, so 8000 to 8098, or 6000 to 6098 when
     * serverType is 1. Returns false if anything throws, such as with no activity set.
     */
    public boolean saveSettings(String serverIP,int speedLimit,int serverType,String finalServer){
        try{
            SharedPreferences setting = activity.getSharedPreferences("Setting_VPN", 0);
            SharedPreferences.Editor editor = setting.edit();
            editor.putString("Setting_Server_Ip", serverIP);
            editor.putString( "VPNSetting_DNS", "8.8.8.8");
            editor.putInt( "VPNSetting_SP", speedLimit);
            editor.putInt("VPNSetting_Server_Type", serverType);
            editor.putString("VPNSetting_Server_Final", finalServer);
            Random random = new Random();
            int serverPort = random.nextInt(99) + 8000;
            if(serverType == 1) {
                serverPort = random.nextInt(99) + 6000;
            }
            editor.putInt("Setting_Server_Port",serverPort);
            editor.commit();

             return true;
        }catch (Exception e){
            e.printStackTrace();

            return false;
        }

    }


    /**
     * Kept so setServer can apply it to a server set later; forwarded now if one exists.
     */
    public void setSessionStart(long at) {
        sessionStart = at;
        if(server != null ){
            server.timeoutAt = sessionStart;
        }
    }

    public void setMainActivityClass(Class<?> mainPage) {
        mainActivityClass = mainPage;
    }

    public void setServer(RVPNServer vpnServer) {
        server = vpnServer;
        server.mainActivityClass = mainActivityClass;
        server.timeoutAt = sessionStart;
    }


    /**
     * Replaces the attached activity with act, which buildServiceIntent and onActivityResult then
     * use.
     */
    public int start(Activity act,String serverIP,int speedLimit,int serverType,String finalServer) {
//        1:need permission  0:OK -1:error
        if(act == null){
            Log.e("VPN","Please set config for vpn manager!!!!");
            return -1;
        }
        if(serverIP == null){
            return -1;
        }

        activity = act;
        if (saveSettings(serverIP,speedLimit,serverType,finalServer)) {
            Intent vpnPermission = VpnService.prepare(act);
            if (vpnPermission != null) {
                act.startActivityForResult(vpnPermission, 100);
                return 1;
            }else{
                if( buildServiceIntent() != null){
                    activity.startService(buildServiceIntent().setAction( "com.zalvolio.lanlarex.RVPNServer.START"));
                }else{
                    return -1;
                }
            }
        } else {
            return -1; // the settings were not saved
        }

        return 0;
    }

    /**
     * A null or empty action becomes the STOP action; nothing happens while no server is set.
     */
    public void stop(String action) {

        if(action == null || action.length() <= 0){
            action = "com.zalvolio.lanlarex.RVPNServer.STOP";
        }

        if( server != null){
            server.stopVpn(action);
        }

    }



}
