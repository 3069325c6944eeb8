/*
 * Wraps the app's SharedPreferences, obtained through MainApplication.getPreference(), with typed
 * getters and setters that log each access, plus named accessors for individual settings. Only
 * getAutostart(Context) reads a different store: the default shared preferences of the context it
 * is given. Flag settings are stored as strings and count as true only when they equal exactly
 * "1". Writes go through apply, so they are queued and saved in the background rather than
 * finished before the call returns.
 */
package com.velrerel.ddtv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrerel.ddtv.Constants;
import com.velrerel.ddtv.MainApplication;

import java.util.ArrayList;
import java.util.Map;

public class Preference {
	private final static String TAG = "TBPlayer/Preference";
	
	/**
	 * Only the key names are copied and the values are dropped; their order is whatever the map's
	 * keySet iteration gives.
	 */
	public static String[] getAll() {
		Map<String, ?> pref = MainApplication.getPreference().getAll();
		ArrayList<String> keys = new ArrayList<String>();
		
		for (String key : pref.keySet()) {
			keys.add(key);
		}

		return keys.toArray(new String[keys.size()]);
	}
	
	public static int getSetting(String key, int def) {
		return getSetting(MainApplication.getPreference(), key, def);
	}
	
	public static int getSetting(SharedPreferences prefs, String key, int def) {
		// SharedPreferences.getInt throws ClassCastException if the key holds a value of another
		// type, so the int and String overloads must be used consistently for each key.
		int value = prefs.getInt(key, def);
		Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = "+value);
		return value;
	}
	
	public static String getSetting(String key, String def) {
		return getSetting(MainApplication.getPreference(), key, def);
	}
	
	public static String getSetting(SharedPreferences prefs, String key, String def) {
		String value = prefs.getString(key, def);
		Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = "+value);
		return value;
	}
	
	public static void setSetting(String key, String value) {
		Log.d(TAG, "setSetting key = " + key + ", value = "+value);
		SharedPreferences.Editor editor = MainApplication.getPreference().edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void setSetting(String key, int value) {
		Log.d(TAG, "setSetting key = " + key + ", value = "+value);
		SharedPreferences.Editor editor = MainApplication.getPreference().edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	/**
	 * Returns true and stores defValue only when the key has no value yet. For example, the first
	 * call with ("x", "1") writes "1" and returns true; later calls return false and leave the
	 * stored value as it is.
	 */
	public static boolean checkSetting(String key, String defValue) {
		Log.d(TAG, "checkSetting key = " + key + ", defValue = "+defValue);
		
		SharedPreferences prefs = MainApplication.getPreference();
		String value = prefs.getString(key, null);
		
		if (value == null)
			setSetting(key, defValue);
		
		return value == null;
	}
	
	public static void removeSetting(String key) {
		MainApplication.getPreference().edit().remove(key).apply();
	}
	
	public static boolean getAutostart() {
		// Any stored value other than "1", including "true", reads as false.
		return getSetting("autostart", Constants.DEFAULT_AUTOSTART).equals("1");
	}
	
	public static boolean getAutostart(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getSetting(prefs, "autostart", Constants.DEFAULT_AUTOSTART).equals("1");
	}
	
	public static boolean getDebugMode() {
		return getSetting("debug", Constants.DEFAULT_DEBUG_MIDDLEWARE).equals("1");
	}

	public static String getDecoder() {
		return getSetting("decoder", Constants.DEFAULT_DECODER);
	}

	public static String getOrientation() {
		// There is no default here, so this returns null until an orientation has been stored.
		return getSetting("orientation", null);
	}
	
	public static void setOperatorID(int id) {
		// The operator is stored as an int, so it must be read back with the int getter, as
		// getOperatorID does; reading it through the String getter would throw.
		setSetting("operator", id);
	}
	
	public static int getOperatorID() {
		return getSetting("operator", Constants.DEFAULT_OPERATOR);
	}

	public static String getReportEmail() {
		return getSetting("reportEmail", Constants.DEFAULT_EMAIL_REPORT);
	}

	public static String getLanguage() {
		return getSetting("language", Constants.DEFAULT_LANGUAGE);
	}
	
	public static boolean getAutostartHLSCache() {
		return getSetting("autostart_hls_cache", Constants.DEFAULT_AUTOSTART_HLS_CACHE).equals("1");
	}
}
