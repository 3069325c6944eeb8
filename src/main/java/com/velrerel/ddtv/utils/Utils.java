/*
 * Static helpers for the app: JSON through one shared Gson, device identity strings, MD5 hashing,
 * writing files to a download folder with a fallback to app-private storage, HTTP download with
 * progress reports, display metrics and array concatenation. executeShell and downloadUpdate get
 * the target path from getDownloadFile and open it through getDownloadFileStream. Both of those
 * repeat the same directory check, so the returned File and the stream point at the same place.
 * getHash builds a two-level MD5 from a timestamp and a device id.
 */
package com.velrerel.ddtv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.velrerel.ddtv.Constants;
import com.velrerel.ddtv.MainApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {

	/**
	 * Gson instances are thread-safe, so one instance serves every call.
	 */
	private final static Gson GSON = new Gson();
	private final static String TAG = "TBPlayer/Utils";

	public interface OnProgressListener {
		void onProgress(int progress);
	}

	public static String toJSON(Object data) {
		return GSON.toJson(data);
	}

	/**
	 * A call with a single argument resolves to the overload above. Two or more arguments are
	 * serialized as one JSON array; for example, toJSON("a", 1) gives ["a",1].
	 */
	public static String toJSON(Object... data) {
		return GSON.toJson(data);
	}
	
	public static <T> T fromJSON(String content, Class<T> type) {
		return GSON.fromJson(content, type);
	}
	
	/**
	 * Starts one sh process, writes the commands to its stdin and copies its stdout, but not its
	 * stderr, into the named download file. Returns null on an I/O error or an interruption.
	 */
	public final static File	executeShell(String file, String...commands)
	{
		try
		{
			final Process process = Runtime.getRuntime().exec("sh");
			final InputStream stdout = process.getInputStream();
			final OutputStream stdin = process.getOutputStream();
			final DataOutputStream output = new DataOutputStream(stdin);

			//	Write commands
			for(final String cmd : commands)
				output.writeBytes(cmd+"\n");

			//	Close shell
			output.writeBytes("exit\n");
			// The trailing exit makes the shell end, which closes stdout so the copy loop below
			// reaches end-of-stream; the flush makes sure the buffered commands actually reach the
			// shell.
			output.flush();

			File dst = getDownloadFile(file);
			FileOutputStream fos = getDownloadFileStream(file);

			int	read;
			byte[] buffer = new byte[1024];

			while((read = stdout.read(buffer)) != -1) {
				fos.write(buffer,0,read);
			}
			fos.close();

			// This is reached only after stdout has closed, and the exit code is ignored.
			process.waitFor();
			return dst;

		} catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
		} catch (InterruptedException e)
		{
			Log.e(TAG, e.getMessage());
		}

		return null;
	}
	
    public static long getUTCTime() {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	// Gives whole seconds since the epoch; getTimeInMillis is epoch-based, so the time zone
    	// does not change the value. For example, 1700000000123 ms becomes 1700000000.
    	return cal.getTimeInMillis()/1000;
    }
    
	public static String getAndroidID() {
        return (Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase());
	}
	
	public static String getDeviceID() {
		TelephonyManager tManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	public static String getHWID() {
		return Build.SERIAL.toUpperCase();
	}
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // The prefix check is case-sensitive. Manufacturer "Google" with model "Google Pixel" gives
	  // "Google Pixel", while "samsung" with "SM-G950F" gives "Samsung SM-G950F".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	 
	
	/**
	 * Only the first character changes, and null or empty input gives "".
	 */
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  } 
	}

	/**
	 * Computes md5("<timestamp>*" + md5(deviceId)); %d writes the timestamp in plain decimal, for
	 * example "1700000000*" followed by the 32-digit inner hash.
	 */
	public static String getHash(long timestamp, String deviceId) {
		return Utils.getMD5Sum(String.format("%d*%s", timestamp, Utils.getMD5Sum(deviceId)));
	}
	
	public static String getMD5Sum(String message) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes(), 0, message.length());
            // BigInteger drops leading zero bytes, so %032x pads back to a fixed 32 lowercase hex
            // digits. If MD5 is not available, "" is returned.
            digest = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

	public static File getDownloadDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.DOWNLOAD_FOLDER_NAME);
		// Returns null when the folder is missing and cannot be created; the two methods below
		// then fall back to app-private storage.
		if(!dir.exists() && !dir.mkdirs()){
			dir = null;
		}
		return dir;
	}

	/**
	 * Only builds the path; it neither creates nor opens the file.
	 */
	public static File getDownloadFile(String file) throws FileNotFoundException {
		File dir = Utils.getDownloadDirectory();
		File dst;
		if (dir == null) {
			dst = MainApplication.getAppContext().getFileStreamPath(file);
		} else {
			dst = new File(dir, file);
		}
		return dst;
	}

	public static FileOutputStream getDownloadFileStream(String file) throws FileNotFoundException {
		File dir = Utils.getDownloadDirectory();
		FileOutputStream fout;
		if (dir == null) {
			// openFileOutput writes into the same directory that getFileStreamPath resolves, so
			// this stream matches the File that getDownloadFile returns.
			fout = MainApplication.getAppContext().openFileOutput(file, Context.MODE_WORLD_READABLE);
		} else {
			File dst = new File(dir, file);
			fout = new FileOutputStream(dst);
		}
		return fout;
	}
	
	/**
	 * Returns a JSON array of MAC strings, for example ["0A1B2C3D4E5F"], from interfaces that have
	 * a hardware address and are not virtual, loopback or point-to-point. Returns "" if none are
	 * found or if any exception occurs.
	 */
	public static String getDeviceMAC() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			List<String> listMAC = new ArrayList<String>(all.size());

			for (NetworkInterface nif : all) {
				byte[] macBytes = nif.getHardwareAddress();

				if (nif.isVirtual() || nif.isLoopback() || nif.isPointToPoint() || macBytes == null)
					continue;

				StringBuilder builder = new StringBuilder();
				for (byte b : macBytes) {
					// Formatter treats a Byte as unsigned for %X, so a byte of -1 prints "FF", and
					// no separators are added.
					builder.append(String.format("%02X", b));
				}
				listMAC.add(builder.toString());
			}

			if (!listMAC.isEmpty())
				return toJSON(listMAC.toArray());

		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Streams the body of a GET request into the download file and calls listener, which must not
	 * be null, only when the whole percentage rises.
	 */
	public static File downloadUpdate(String download_url, String file, OnProgressListener listener) throws IOException {
		URL url = new URL(download_url);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("GET");
		c.setDoOutput(false);
		c.connect();

		File dst = Utils.getDownloadFile(file);
		FileOutputStream fos = Utils.getDownloadFileStream(file);

		InputStream is = c.getInputStream();

		byte[] buffer = new byte[1024];
		int length;
		int prev_percent = 0;
		int percent;
		int downloaded = 0;
		int file_length = c.getContentLength();

		while ((length = is.read(buffer)) != -1) {
			fos.write(buffer, 0, length);
			downloaded += length;
			// Multiplying by 100L keeps the arithmetic in long, so large files do not overflow
			// int; 500 of 2000 bytes gives 25. An unknown length of -1 gives 0, so no progress is
			// reported.
			percent = file_length > 0 ? (int) ((downloaded * 100L) / file_length) : 0;
			if (percent > prev_percent) {
				prev_percent = percent;
				listener.onProgress(percent);
			}
		}
		fos.close();
		is.close();

		return dst;
	}
	
	public static String getVersionName() {
		// Stays "unknown" if the package lookup fails; getVersionCode falls back to 0 in the same
		// way.
		String versionName = "unknown";
		
		try {
			PackageInfo pinfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		
		return versionName;
	}
	
	public static int getVersionCode() {
		int versionCode = 0;
		
		try {
			PackageInfo pinfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		
		return versionCode;
	}


	public static float getDensityFloat(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.density;
	}

	public static String getDensity(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');

		DecimalFormat df = new DecimalFormat("0.#");
		df.setDecimalFormatSymbols(formatSymbols);
		// The '.' separator is forced so the locale cannot change the output: 1.5 gives "1.5", 2.0
		// gives "2" and 1.33 gives "1.3".
		return df.format(displayMetrics.density);
	}

	public static double getDiagonalInches(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		int widthPixels, heightPixels;
		float widthDpi, heightDpi;

		// getRealMetrics reports the full display size without subtracting system decorations;
		// older releases only offer getMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
			widthPixels = displayMetrics.widthPixels;
			heightPixels = displayMetrics.heightPixels;
			widthDpi = displayMetrics.xdpi;
			heightDpi = displayMetrics.ydpi;
		}
		else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			widthPixels = displayMetrics.widthPixels;
			heightPixels = displayMetrics.heightPixels;
			widthDpi = displayMetrics.xdpi;
			heightDpi = displayMetrics.ydpi;
		}

		float widthInches = widthPixels / widthDpi;
		float heightInches = heightPixels / heightDpi;
		// With 1920x1080 pixels at 160 dpi on both axes, the sides are 12 and 6.75 inches, so the
		// diagonal is sqrt(144 + 45.5625), about 13.77.
		return Math.sqrt(widthInches * widthInches + heightInches * heightInches); //inches
	}

	/**
	 * The key is today's date as ddMMyy in the default time zone followed by the uppercase serial,
	 * so the result changes daily. It is "" if encryption fails.
	 */
	public static String getTVID() {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		String dateString = sdf.format(new Date());
		String key = dateString + Utils.getHWID();

		try {
			return Blowfish.encryptToHex("FDR01082015", key);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Arrays.copyOf keeps the runtime component type of srcArray; appending c to {a, b} gives {a,
	 * b, c}.
	 */
	public static <T> T[] append(T[] srcArray, T... toAppend) {
		int srcLength = srcArray.length;
		int appendLength = toAppend.length;
		// create new T[] for return array
		T[] row = Arrays.copyOf(srcArray, srcLength + appendLength);

		// copy elements from appending array to new array
		System.arraycopy(toAppend, 0, row, srcLength, appendLength);
		return row;
	}

	/**
	 * The result is first grown to the full length, then the originals are shifted right inside
	 * the same array, which arraycopy handles correctly for overlapping ranges, and then the new
	 * items fill the front; prepending x to {a, b} gives {x, a, b}.
	 */
	public static <T> T[] prepend(T[] srcArray, T... toPrepend) {
		int srcLength = srcArray.length;
		int prependLength = toPrepend.length;

		// create new T[] for return array
		T[] row = Arrays.copyOf(srcArray, srcLength + prependLength);

		// copy entire array to new array beginning at prependLength index
		System.arraycopy(row, 0, row, prependLength, srcLength);

		// copy elements toPrepend into new array
		System.arraycopy(toPrepend, 0, row, 0, prependLength);
		return row;
	}
}
