/*
 * Static helpers that share no state other than the "App_Setting" preferences file read by
 * isFirstInstall. They cover byte conversions in both byte orders, a blocking HTTP GET returning
 * text in an HttpResult (built with a ByteArrayBuilder) and another returning a Bitmap, and
 * locale, network-operator and package queries, plus a status-bar tweak. The network helpers block
 * the calling thread, so they must run off the main thread, as TrackerClient does with its
 * background threads.
 */
package ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

public class AppUtils {
    /**
     * A null element throws NullPointerException when it is unboxed.
     */
    public static byte[] unboxBytes(Byte[] boxedBytes) {
        byte[] bytes = new byte[boxedBytes.length];
        for (int i = 0; i < boxedBytes.length; i++) {
            bytes[i] = boxedBytes[i];
        }
        return bytes;
    }
    public static Byte[] boxBytes(byte[] a) {
        Byte[] boxedBytes = new Byte[a.length];
        int i = 0;
        for (byte b: a)
            boxedBytes[i++] = b;
        return boxedBytes;
    }
    /**
     * Little-endian: b[0] is the least significant byte. For example, {0x01, 0x02, 0x00, 0x00}
     * gives 0x0201 = 513. It needs at least four bytes and ignores any beyond the fourth.
     */
    public static int bytesToInt(byte[] b) {
        // Masking with 0xff stops sign extension; without it, byte -1 would fill all 32 bits.
        int v = b[0] & 0xff;
        v |= (b[1] & 0xff) << 8;
        v |= (b[2] & 0xff) << 16;
        v |= (b[3] & 0xff) << 24;
        return v;
    }
    /**
     * Little-endian over two bytes: {0x34, 0x12} gives 0x1234. This is the inverse of
     * shortToLeBytes.
     */
    public static short bytesToShort(byte[] b) {
        short v = (short) (b[0] & 0xff);
        v |= (b[1] & 0xff) << 8;
        return v;
    }
    /**
     * ByteBuffer defaults to big-endian, so 0x1234 becomes {0x12, 0x34}, the opposite order to
     * shortToLeBytes.
     */
    public static byte[] shortToBytes(short a){
        final ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort(a);
        return bb.array();
    }
    /**
     * Reads the first two bytes big-endian, matching shortToBytes; fewer than two bytes throws
     * BufferUnderflowException.
     */
    public static short readShort(byte[] buf){
        final ByteBuffer bb = ByteBuffer.wrap(buf);
        return bb.getShort();
    }

    /**
     * Returns null on any exception. A non-200 response still returns a result with statusCode set
     * and body left null.
     */
    public static HttpResult httpGet(String url){
        try{
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            HttpResult result = new HttpResult();
            result.statusCode = urlConnection.getResponseCode();
            if(result.statusCode == HttpURLConnection.HTTP_OK) {
                DataInputStream dis = new DataInputStream(urlConnection.getInputStream());
                // Starts at 1000 bytes; append grows the buffer when a read would overflow it.
                ByteArrayBuilder bab = new ByteArrayBuilder(1000);
                int size = 1000;
                byte[] b = new byte[size];
                int n = dis.read(b);
                // read returns -1 at end of stream, which ends the loop.
                while (n > 0){
                    bab.append(b, n);
                    n = dis.read(b);
                }
                // only the bytes actually read, not the unused rest of the buffer
                result.body = new String(bab.toByteArray(), 0, bab.getSize());
            }
            urlConnection.disconnect();
            return result;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the deprecated single locale and lower-cases its country; the result is empty when the
     * locale has no country.
     */
    public static String getCountryCode(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        Locale loc = conf.locale;
        return loc.getCountry().toLowerCase();
    }


    /**
     * Returns null on a non-200 response, on an exception, or when decodeStream cannot decode the
     * bytes. The return expression runs before finally, so the stream is fully read before
     * disconnect.
     */
    public static Bitmap fetchBitmap(String url){
        HttpURLConnection urlConnection = null;
        try {
            //创建一个url对象
            //url对象打开连接
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            //设置请求的方式
            urlConnection.setRequestMethod("GET");
            //设置请求的超时时间
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode==200) {
                //流的方式,就是IO读写
                InputStream inputStream = urlConnection.getInputStream();
                //bitmap对象 读取到流
                return BitmapFactory.decodeStream(inputStream);
            }else {
                Log.d("fetch--","访问失败===responseCode："+responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (urlConnection!=null){
                //关闭
                urlConnection.disconnect();
            }
        }
        return null;
    }

    public static String getLanguage(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        Locale loc = conf.locale;
        return loc.getLanguage().toLowerCase();
    }
    /**
     * The network operator string is MCC followed by MNC, so the first three characters are the
     * MCC. Parsing drops leading zeros, so "310260" yields "310". With no operator, the result is
     * "".
     */
    public static String getMcc(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = manager.getNetworkOperator();
        if(!TextUtils.isEmpty(mcc)){
            int m = Integer.parseInt(mcc.substring(0, 3));
            return "" + m;
        }
        return "";
    }
    /**
     * Resources.getIdentifier returns 0 when no mipmap of that name exists.
     */
    public static int getMipmapId(Context context, String mipmapName) {
        return context.getResources().getIdentifier(mipmapName, "mipmap", context.getPackageName());
    }

    /**
     * Decodes as UTF-8 and adds "\n" after every line, including the last. An IOException is
     * printed, and the text read so far is returned.
     */
    public static String readStream(InputStream is) throws UnsupportedEncodingException {
        InputStreamReader in = new InputStreamReader(is, "UTF-8");
        BufferedReader bf = new BufferedReader(in);
        String line = "";
        StringBuffer str = new StringBuffer("");
        try {
            while ((line = bf.readLine()) != null) {
                str.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    /**
     *  通过包名获取版本号
     */
    public static String getVersionName(Context context) {
        // Returns "" if the package lookup fails.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns false for a null context; otherwise tests the FLAG_DEBUGGABLE bit of the application
     * info.
     */
    public static boolean isDebuggable(Context ctx ){
        if (ctx == null ) return false ;
        return ctx . getApplicationInfo () != null
                && ( ctx . getApplicationInfo () . flags & ApplicationInfo. FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True on the first call for this app's data, and false afterwards, even after a restart,
     * because a marker is written to preferences.
     */
    public static boolean isFirstInstall(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("App_Setting", Context.MODE_PRIVATE);
        String isFirstInstallTag = sharedPreferences.getString("is_first_install", null);

        if( isFirstInstallTag == null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("is_first_install", "install");
            // commit writes synchronously, so an immediate second call already sees the marker.
            editor.commit();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Keeps only the low 16 bits, big-endian: 0x12345 becomes {0x23, 0x45}.
     */
    public static final byte[] intToBytes2BE(int value) {
        return new byte[] {
                (byte)(value >>> 8),
                (byte)value
        };
    }
    /**
     * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    public static final byte[] intToLeBytes(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)
        };
    }

    /**
     * Same output as intToLeBytes; the byte cast already keeps only the low 8 bits, so the masks
     * change nothing.
     */
    public static byte[] intToLeBytesMasked(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) ((value >> 8) & 0xff);
        b[2] = (byte) ((value >> 16) & 0xff);
        b[3] = (byte) ((value >> 24) & 0xff);
        return b;
    }

    public static byte[] shortToLeBytes(short s) {
        byte[] b = new byte[2];
        b[1] = (byte) ((s >> 8) & 0xff);
        b[0] = (byte) (s & 0xff);
        return b;
    }

    /**
     * body is set only when statusCode is 200.
     */
    public static class HttpResult{
        public String body;
        public int statusCode;
    }

    /**
     * Only on API 21 and later; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what makes setStatusBarColor
     * take effect.
     */
    public static void setStatusBarTransparent (Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    /**
     * Returns the tail starting at start: length 5 and start 2 give a[2..4]. An empty array or
     * start >= length returns null, and a negative start throws.
     */
    public static byte[] copyFrom(int start, byte[] a) {
        if (a.length <= 0 || a.length <= start) {
            return null;
        }
        byte[] b = new byte[a.length - start];
        for (int i = start; i < a.length; i++) {
            b[i - start] = a[i];
        }
        return b;
    }
}
