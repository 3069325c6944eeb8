/*
 * Keeps the running Application in a static field so code without a Context can reach it and its
 * default shared preferences.
 */
package com.velrerel.ddtv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {

	private static MainApplication sInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both getters depend on this field, which is null until this line runs.
		sInstance = this;
	}

	public static Context getAppContext() {
		return sInstance;
	}

	public static SharedPreferences getPreference() {
		return PreferenceManager.getDefaultSharedPreferences(sInstance);
	}
}
