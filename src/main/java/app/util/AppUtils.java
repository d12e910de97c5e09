/*
 * Static helpers used across the app: byte-order conversions between ints, shorts and byte arrays,
 * boxing of byte arrays, blocking HTTP GET and POST calls that return an HttpResponse, bitmap
 * download, device and locale queries, and a few UI and preference helpers. The only state kept
 * between calls is the first-install marker written to shared preferences. The HTTP and bitmap
 * methods block the calling thread and turn every exception into a null result. The POST path
 * encodes its JSON body and decodes the reply through PayloadCodec.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zalvolio.lanlarex.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

public class AppUtils {
    
	/**
	 * Unboxes each element into a new array of the same length; a null element makes the unboxing
	 * throw NullPointerException.
	 */
	public static byte[] toPrimitiveBytes(Byte[] objects) {  
	    byte[] bytes = new byte[objects.length];  
	    for(int i=0 ; i<objects.length ; i++) {  
	        bytes[i] = objects[i];  
	    }  
	    return bytes;  
	}  
	
	public static void showDialog(String msg, Activity activity) {

		// Skips the dialog once the activity is finishing, so nothing is shown on a window that is
		// being torn down.
		if(activity.isFinishing()) {
			return ;
		}
		
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);

		dlgBuilder.setMessage(msg);
		dlgBuilder.setIcon(R.mipmap.ic_launcher_round);
		dlgBuilder.setCancelable(true);
		// The single OK button only dismisses the dialog; setCancelable(true) also lets the back
		// key close it.
		dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
		dlgBuilder.create().show();
	}
	
	/**
	 * Boxes each byte into a new Byte array of equal length, the reverse of toPrimitiveBytes.
	 */
	public static Byte[] toBoxedBytes(byte[] bytes) {  
	    Byte[] objects = new Byte[bytes.length];  
	    int i=0;   
	     for(byte b : bytes)  
	        objects[i++] = b; // Autoboxing.  
	        return objects;   
	} 
	
	/**
	 * Reads the first four bytes as a little-endian int, masking each with 0xFF so sign extension
	 * cannot spill into higher bits; {0x01,0x02,0x00,0x00} gives 0x0201 = 513. Fewer than four
	 * bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static int bytesToIntLE(byte[] b) {   
		return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;   
	}  
	
	/**
	 * Little-endian 16-bit read of b[0] and b[1]: {0x34,0x12} gives 0x1234; a high byte of 0x80 or
	 * more gives a negative short after the cast.
	 */
	public static short bytesToShortLE(byte[] b) {
	    return (short) (b[0] & 0xFF | (b[1] & 0xFF) << 8);
	}  
	/**
	 * ByteBuffer is big-endian by default, so 0x1234 becomes {0x12,0x34}, the opposite order of
	 * shortToBytesLE.
	 */
	public static byte[] shortToBytesBE (short s) {
		return ByteBuffer.wrap(new byte[2]).putShort(s).array() ;
	}
	
	/**
	 * Reads the first two bytes big-endian; an array shorter than two bytes throws
	 * BufferUnderflowException.
	 */
	public static short bytesToShortBE(byte[] b) {
	    return ByteBuffer.wrap(b).getShort();
	}  
	
	/**
	 * Returns the configured locale's country in lower case, such as "us", or an empty string when
	 * context is null.
	 */
	public static String getCountryCode(Context context) {
		if(context != null) {
			return context.getResources().getConfiguration().locale.getCountry().toLowerCase();
		}	
		return "";
	}

	/**
	 * Returns null on any exception. For a non-200 status the body stays null. The body is read in
	 * 1000-byte chunks until read reports no more data, then the bytes read are decoded with the
	 * platform default charset.
	 */
	public static HttpResponse httpGet(String url) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            HttpResponse val = new HttpResponse();
            val.statusCode = conn.getResponseCode();
			if(val.statusCode == 200) {
                DataInputStream fin = new DataInputStream(conn.getInputStream());
                PacketBuffer outBuf = new PacketBuffer(1000);
                byte[] buff = new byte[1000];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop; each pass appends only
                // the bytesRead bytes actually filled, not the whole 1000-byte chunk.
                for(bytesRead = fin.read(buff); bytesRead > 0; bytesRead = fin.read(buff)) {
                    outBuf.append(buff,bytesRead);
                }
                // only the bytes read, not the unused rest of the buffer
                val.body = new String(outBuf.getData(), 0, outBuf.getPosition());
			}
			conn.disconnect();
			return val;
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
	}

	/**
	 * Downloads and decodes an image with a five-second read timeout. It returns null on a non-200
	 * status, on any exception, or when BitmapFactory cannot decode the data. The finally block
	 * disconnects on every path, and on success it runs after decoding has consumed the stream.
	 */
	public static Bitmap loadBitmap(String imageUri) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(imageUri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5000);
			conn.connect();
			int resultCode = conn.getResponseCode();
			if (resultCode == 200) {
				return BitmapFactory.decodeStream(conn.getInputStream());
			} else {
				Log.d("qzr--", "访问失败===responseCode：" + resultCode);
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}


		return null;
	}
	/**
	 * Unlike getCountryCode there is no null check, so a null context throws NullPointerException.
	 */
	public static String getLanguageCode(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		return info.getMacAddress();
	}
	
	/**
	 * Result holder for httpGet and httpPost: statusCode is the HTTP status, and body is filled
	 * only when that status is 200, otherwise it stays null.
	 */
	public static class HttpResponse {
		public int statusCode;
		public String body;
	}
	
	/**
	 * Takes the first three characters of the network operator string as the country code and
	 * round-trips them through int, so leading zeros drop: "00101" gives "1". A null or empty
	 * operator gives an empty string; a non-numeric prefix throws NumberFormatException.
	 */
	public static String getMccCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperator();
		if(!TextUtils.isEmpty(operator)) {
        	int mcc = Integer.parseInt(operator.substring(0, 3));
        	return "" + mcc;
		}
		return "";
	}
	
	public static int getMipmapId(Context context, String image) { // 读取mipmap文件夹图片ID
		// getIdentifier returns 0 when no mipmap of that name exists in this package.
		return context.getResources().getIdentifier(image, "mipmap", context.getPackageName());
	}
	
	/**
	 * Decodes the stream as UTF-8 line by line and adds a newline after every line, including the
	 * last, so input without a final newline comes back with one. An IOException stops reading and
	 * returns what was collected so far; the stream is not closed here.
	 */
	public static String readStream(InputStream is) throws UnsupportedEncodingException {
		InputStreamReader isr;
		String result = "";
		isr = new InputStreamReader(is, "UTF-8");
		try {
			String line = "";
			BufferedReader br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the versionName from this package's PackageInfo, or an empty string if the lookup
	 * throws NameNotFoundException.
	 */
	public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks only at the top task: returns true when its top activity belongs to another package,
     * and false when it belongs to this app or when no task is reported.
     */
    public static boolean isAppInBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                Log.e("App", "App In backgournd");
                return true;
            }
        }
        Log.e("App", "App In Front");
        return false;
    }
	
	/**
	 * False for a null context or missing ApplicationInfo; otherwise true only when
	 * FLAG_DEBUGGABLE is set in the application flags.
	 */
	public static boolean isDebuggable( Context ctx ) {
		if(ctx == null) {
			return false;
		}
	    ApplicationInfo appinfo = ctx.getApplicationInfo();
	    if(appinfo == null) { return false; }
	    return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Only the first call returns true: it stores the marker in App_Setting and commits
	 * synchronously, so every later call finds it and returns false. Clearing the app's data
	 * removes the marker and starts over.
	 */
	public static boolean isFirstInstall(Context context) { //判断程序是不是第一次打开
		SharedPreferences settings = context.getSharedPreferences("App_Setting", 0);
		String str = settings.getString("is_first_install", null);
		if (str == null) { // 为空就表示第一次打开
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("is_first_install", "install");
			editor.commit(); //提交
			return true;
		}
		return false;
	}
	
	/**
	 * Sends value as a PayloadCodec-encoded JSON body and returns the decoded reply; a null value
	 * sends no body. As in httpGet, any exception gives null and a non-200 status leaves body
	 * null.
	 */
	public static HttpResponse httpPost(String url, JSONObject value) {
        try {
            URL urlObj = new URL(url);
 
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            // 设置发送数据的格式
            conn.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "*");
            // 支持输出流
            conn.setDoOutput(true);
            // 支持输入流
            conn.setDoInput(true);
            if (value != null) {
                // 获取连接对象的输出流,并实现JSONObject对象转字节流的转换
                final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes only the low eight bits of each char of the encoded string.
                os.writeBytes(PayloadCodec.encode(value.toString()));
                os.flush();
                os.close();
            }
            // The input stream is opened before the status is read, so a status of 400 or above
            // throws from getInputStream and the method returns null.
            final DataInputStream fin  = new DataInputStream(conn.getInputStream());
            AppUtils.HttpResponse val = new AppUtils.HttpResponse();
            val.statusCode = conn.getResponseCode();
			if(val.statusCode == 200) {
                PacketBuffer outBuf = new PacketBuffer(1000);
                byte[] buff = new byte[1000];
                int bytesRead;
                for(bytesRead = fin.read(buff); bytesRead > 0; bytesRead = fin.read(buff)) {
                    outBuf.append(buff,bytesRead);
                }
                // Only the filled part of the buffer becomes a string, which is passed through
                // PayloadCodec.decode before it is stored.
                val.body = PayloadCodec.decode(new String(outBuf.getData(), 0, outBuf.getPosition()));
			}
			conn.disconnect();
			return val;
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
	}
	
	/**
	 * Colors the status bar with app_main_bk on API 21 and above; setStatusBarColor only takes
	 * effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set. Older versions are left unchanged.
	 */
	public static void applyStatusBarStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = activity.getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(activity.getResources().getColor(R.color.app_main_bk));
        }
	}
	
	/**
	 * Copies b from index from to the end: from 2 on a five-byte array gives three bytes. Returns
	 * null when b is empty or from is at or past its length; a negative from throws on the first
	 * read.
	 */
	public static byte[] subBytesFrom(int from, byte[] b) {
		if(b.length > 0 && b.length > from) {
			byte[] bytes = new byte[b.length - from];
			for(int i=from; i<b.length; i++) {
				bytes[i-from] = b[i];
			}
			return bytes;
		}
		return null;
	}
	/**
	 * Keeps only the low 16 bits, high byte first: 0x12345 gives {0x23,0x45}.
	 */
	public static final byte[] intToShortBytesBE(int i) 
	{ 	
		return new byte[] {
			(byte)(i>>>8),
			(byte)(i)
	    }; 
	}	
	
	/**
	 * Four bytes, least significant first: 0x11223344 gives {0x44,0x33,0x22,0x11}.
	 */
	public static final byte[] intToBytesLE(int i) 
	{ 	
		return new byte[] {
			(byte)(i),	
			(byte)(i>>>8),
			(byte)(i>>>16),
			(byte)(i>>>24)
	    }; 
	}	
	
	/**
	 * Same little-endian order and result as intToBytesLE; the masks with signed shifts give
	 * identical bytes because each cast keeps only the low eight bits.
	 */
	public static byte[] intToBytesMasked(int number) {
	   return new byte[] {
			(byte)(number  & 0x000000FF),
			(byte)((number >> 8)  & 0x000000FF),
			(byte)((number >> 16) & 0x000000FF),
			(byte)((number >> 24) & 0x000000FF)
	   };
	}

	/**
	 * Little-endian: 0x1234 gives {0x34,0x12}, the mirror of shortToBytesBE.
	 */
	public static byte[] shortToBytesLE(short value) {
		byte[] buffer = new byte[2];
		buffer[1] = (byte) ((value >> 8) & 0xFF);
		buffer[0] = (byte) (value & 0xFF);
		return buffer;
	}
}
