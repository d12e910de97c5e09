/*
 * Static helpers for the proxy code: converting between byte arrays and ints or shorts in either
 * byte order, boxing byte arrays, small HTTP GET downloads, and reading device and app details
 * through an Android Context. The methods share no state; only isFirstInstall persists anything, a
 * flag in SharedPreferences. Methods ending in LE put the least significant byte first, while
 * shortToBytes and bytesToShort use ByteBuffer's default big-endian order. The network and package
 * helpers catch their exceptions and report failure as null or an empty string.
 */
package vpn.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class AppUtils {


    /**
     * Copies each boxed Byte into a primitive array of the same length; a null element throws when
     * unboxed.
     */
    static public byte[] unboxBytes(final Byte[] input) {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            bytes[i] = input[i];
        }
        return bytes;
    }

    static public Byte[] boxBytes(byte[] input) {
        Byte[] bytes = new Byte[input.length];
        int i = 0;
        for (byte b : input) {
            bytes[i++] = b;
        }
        return bytes;
    }

    /**
     * Reads the first four bytes as a little-endian int; masking with 0xFF stops negative bytes
     * from sign-extending. Example: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
     */
    public static int bytesToIntLE(final byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }


    /**
     * Little-endian: {0x34, 0x12} gives 0x1234.
     */
    public static short bytesToShortLE(final byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
    }

    /**
     * Big-endian: 0x1234 becomes {0x12, 0x34}.
     */
    public static byte[] shortToBytes(short value) {

        return ByteBuffer.allocate(2).putShort(value).array();
    }

    /**
     * Reads the first two bytes big-endian and ignores any after them; fewer than two throw
     * BufferUnderflowException.
     */
    public static short bytesToShort(final byte[] bytes) {


        return ByteBuffer.wrap(bytes).getShort();
    }

    /**
     * Result of httpGet: the status code is always set, and the body only for a 200 response.
     */
    public static class HttpResult{
        public String body;
        public int statusCode;
    }

    /**
     * Blocking GET with no timeouts set. Returns null if anything throws, and a null body for a
     * non-200 status. The body is gathered in 1000-byte reads and decoded with the platform
     * default charset.
     */
    public static HttpResult httpGet(String url){


        try {
            String result = null;

            HttpURLConnection connection =  (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            HttpResult  httpResult = new HttpResult();
            httpResult.statusCode = connection.getResponseCode();
            if(httpResult.statusCode == 200){
                GrowableBuffer growableBuffer = new GrowableBuffer(1000);
                DataInputStream reader = new DataInputStream(connection.getInputStream());
                byte[] data = new byte[1000];
                int len = reader.read(data);
                while( len > 0){
                    growableBuffer.append(data,len);
                    len = reader.read(data);
                }


                result = new String(growableBuffer.getData(), 0, growableBuffer.getSize());
            }

            connection.disconnect();

            httpResult.body = result;
            return httpResult;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Country of the current configuration locale, lower-cased, such as "us"; empty when the
     * locale has no country.
     */
    public static String getCountryCode(Context context){
        return  context.getResources().getConfiguration().locale.getCountry().toLowerCase();
    }


    /**
     * Returns null for a non-200 response, a failed decode or any exception. The return value is
     * computed before finally runs, so the stream is fully decoded before disconnect.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                return BitmapFactory.decodeStream(conn.getInputStream());
            } else {
                Log.d("img--","访问失败===responseCode："+responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * First three digits of the network operator, such as "310" from "310260". Parsing to int
     * drops leading zeros, and an empty operator gives "".
     */
    public static String getMcc( Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperator();
        if (!TextUtils.isEmpty(operator)) {
           int mcc = Integer.parseInt(operator.substring(0, 3));
           return "" + mcc;
        }else{
            return "";
        }
    }


    /**
     * Resources.getIdentifier returns 0 when no mipmap has that name.
     */
    public static int getMipmapId(Context context,String imgName){
        return context.getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
    }


    /**
     * Rebuilds the text line by line, so CRLF endings become LF and a newline follows the last
     * line even when the input had none. An IOException stops reading and returns what was read so
     * far.
     */
    public static String readStream(InputStream is) throws UnsupportedEncodingException {
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String readLine = null;
        StringBuffer sb = new StringBuffer("");
        try {
            while ((readLine = br.readLine()) != null) {
                sb.append(readLine);
                sb.append("\n");
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static   String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isDebuggable(Context context){
        return  (context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }


    /**
     * The first call stores a marker and returns true; later calls return false while the marker
     * remains. commit writes synchronously, so the marker is saved before this returns.
     */
    public static boolean isFirstInstall(Context context){
        SharedPreferences setting = context.getSharedPreferences("App_Setting",0);
        String data = setting.getString("is_first_install",null);
        if(data == null){
            SharedPreferences.Editor editor = setting.edit();
            editor.putString("is_first_install","install");
            editor.commit();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x12345 gives {0x23, 0x45}.
     */
    public static final byte[] intToShortBytesBE(int value)
    {
        byte[] result = new byte[2];

        result[0] = (byte) (value >>> 8);
        result[1] = (byte) (value );

        return result;
    }

    /**
     * 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static final byte[] intToBytesLE(int value)
    {
        byte[] result = new byte[4];

        result[0] = (byte) (value);
        result[1] = (byte) (value >>> 8);
        result[2] = (byte) (value >>> 16);
        result[3] = (byte) (value >>> 24);

        return result;
    }

    /**
     * Gives the same bytes as intToBytesLE; the masks leave the low eight bits, which the byte
     * cast keeps, unchanged.
     */
    public static byte[] intToBytesLEMasked(int i) {
        byte[] result = new byte[4];
        result[0] = (byte)(i & 0xFF);
        result[1] = (byte)((i >> 8) & 0xFF);
        result[2] = (byte)((i >> 16) & 0xFF);
        result[3] = (byte)((i >> 24) & 0xFF);
        return result;
    }




    /**
     * Copies data from index i on, or returns null when data is empty or i is not below its
     * length. Example: i = 2 on five bytes gives the bytes at indexes 2 to 4.
     */
    static public byte[] dropPrefix(int i, byte[] data) {
        byte[] result = null;
        if (data.length > 0 && data.length > i) {
            result = new byte[data.length - i];

            for (int c = i; c < data.length; c++) {
                result[c - i] = data[c];
            }
        }

        return result;
    }

    /**
     * Two-byte little-endian form: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToBytesLE( short i) {


        byte[] result = new byte[2];
        result[0] = (byte)(i & 0xFF);
        result[1] = (byte)((i >> 8) & 0xFF);

        return result;
    }



}
