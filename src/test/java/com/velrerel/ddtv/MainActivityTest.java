/*
 * Checks the activity's own behaviour through the bridge and the page. The tests cover the start
 * page and manager count, Back, orientation, autostart after boot, network callbacks and swipe
 * gestures.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velrerel.ddtv.service.StartService;
import com.velrerel.ddtv.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MainActivityTest extends AppTest {

	@Test
	public void start() {
		String page = shadowOf(webView).getLastLoadedUrl();
		String managers = tbplayer.managers();
		System.out.println("Loaded page: " + page);
		System.out.println("tbplayer.managers(): " + managers);
		assertEquals("file:///android_asset/middleware/index.html", page);
		// Nine, one for each manager MainActivity registers.
		assertEquals(9, Utils.fromJSON(managers, String[].class).length);

		// A missing asset is refused and leaves the loaded page as it was.
		assertFalse(webView.tryLoadAssets(activity, Constants.MIDDLEWARE_PATH + "/missing.html"));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backFinishesOrGoesToThePage() {
		// With finishing disallowed, Back must reach the page as a key event with keyCode 8 and
		// leave the activity running.
		tbplayer.set("canFinish", "0");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(sent("e.keyCode = 8;"));

		tbplayer.set("canFinish", "1");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orientation() {
		tbplayer.set("orientation", "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Any value other than landscape or portrait maps to the sensor setting.
		tbplayer.set("orientation", "auto");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	/**
	 * Saves the autostart setting, sends the boot broadcast, checks that StartService was started
	 * and runs its start command by hand; returns the activity it started, or null when there was
	 * none.
	 */
	private Intent boot(String autostart) {
		tbplayer.set("settings:autostart", autostart);
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first so an activity left from an earlier call is not mistaken for this one.
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StartService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(StartService.class, service).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootAutostart() {
		assertEquals(MainActivity.class.getName(), boot("1").getComponent().getClassName());
		assertNull(boot("0"));
	}

	@Test
	public void networkCallback() {
		// Registers onNetwork as the page function called on connectivity changes; a connected
		// Wi-Fi broadcast must reach it as "wifi".
		tbplayer.set("network", "callback", "onNetwork");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(sent("onNetwork(\"wifi\");"));
	}

	@Test
	public void swipe() {
		long t = SystemClock.uptimeMillis();
		// A horizontal drag of 400 px to the left in 30 ms, at a fixed height, must reach the page
		// as a left swipe.
		webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
		webView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		webView.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(sent("$(document).trigger(\"swipe\", \"left\");"));
	}
}
