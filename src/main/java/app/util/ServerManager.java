package app.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Client of the app's backend: its clock, the server list and purchase verification.
 */
public class ServerManager {

    /**
     * The backend's base URL, ending in '/'.
     */
    public static String baseUrl = "http://app.example:8080/api/";

    public static ServerManager instance;
    public Context context;

    /**
     * A null context is accepted and keeps the one given before.
     */
    public static ServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerManager();
        }
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * The backend's epoch seconds, 0 when they can't be had.
     */
    public int fetchServerTime() {
        AppUtils.HttpResponse response = AppUtils.httpGet(baseUrl + "time");
        try {
            return Integer.parseInt(response.body.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The backend's servers, empty when the list can't be had. flags holds the server type that
     * VpnManager.start takes (0 UDP, 1 TCP) and server the final server handed with it.
     */
    public ArrayList<ServerItem> fetchServerList() {
        ArrayList<ServerItem> servers = new ArrayList<>();
        AppUtils.HttpResponse response = AppUtils.httpGet(baseUrl + "servers");
        try {
            JSONArray list = new JSONArray(response.body);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                ServerItem item = new ServerItem();
                item.name = o.getString("name");
                item.description = o.optString("description");
                item.address = o.getString("address");
                item.server = o.optString("server");
                item.location = o.optString("location");
                item.countryCode = o.getString("countryCode");
                item.vip = o.optInt("vip");
                item.flags = o.optInt("type");
                item.priority = ServerItem.Priority.values()[o.optInt("priority", 1)];
                servers.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Posts the purchase to the backend and returns its answer, null when the request failed.
     */
    public String validatePurchase(String token, String packageName, String productId) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("packageName", packageName);
            body.put("productId", productId);
            AppUtils.HttpResponse response = AppUtils.httpPost(baseUrl + "verify", body);
            return response == null ? null : response.body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
