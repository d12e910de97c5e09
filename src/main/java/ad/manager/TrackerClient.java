/*
 * Reports a campaign query string to a tracking endpoint. trackQuery parses the key=value pairs,
 * then starts two background threads: one sends the raw query to baseUrl, the other sends a
 * conversion request when utm_source matches one value and subid is present. Access goes through a
 * lazily created singleton. The constructor overwrites the static baseUrl, so the URL used depends
 * on whether an instance has been created.
 */
package ad.manager;

import java.net.URLEncoder;
import java.util.HashMap;

public class TrackerClient {
    public static TrackerClient instance;

    public static TrackerClient getInstance(){
        if(instance == null){
            instance = new TrackerClient();
        }
        return instance;
    }

    public static String baseUrl = "http://192.168.43.37:8080/tracker/";
    public TrackerClient(){
        baseUrl = "http://app.example:8080/tracker/";
    }

    public String getParam(String s, HashMap<String, String> params) {
        // Returns "" for a missing key.
        return params.containsKey(s) ? params.get(s) : "";
    }

    public boolean trackQuery(String query){
        String[] pairs = query.split("&");
        HashMap<String, String> map = new HashMap<>();
        if(pairs.length > 0){
            String[] a;
            for(int i =0; i< pairs.length; i++){
                a = pairs[i].split("=");
                // "a=b=c" splits into three parts and "a=" into one, so both are left out of the
                // map, though the raw query still goes to the first request.
                if(a.length == 2){
                    map.put(a[0], a[1]);
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.httpGet(baseUrl+"/s1.do?"+query);
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(map.containsKey("utm_source")){
                        String utm = map.get("utm_source");
                        if(utm.length() > 0){
                            if(utm.equals("clickadu")){
                                String subId = map.get("subid");
                                if(subId != null){
                                    String url = "http://sconvtrk.com/conversion/YOUR_CONVERSION_TOKEN/?visitor_id="+ subId + "&aid=" + URLEncoder.encode("YOUR_ACCOUNT_ID");
                                    AppUtils.httpGet(url);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
        // Returns false on every path, whether or not requests were started.
        return false;
    }
}
