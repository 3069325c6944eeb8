/*
 * Hosts the app's page in a WebView and connects native managers to it. onCreate builds the
 * managers and registers them all on one JavaScriptBridge under Constants.JS_OBJECT. It then
 * applies the saved orientation and only after that loads the middleware index page from assets.
 * Lifecycle and key callbacks are passed on: network watching pauses and resumes with the
 * activity, Back either finishes the activity or goes to the page, and configuration changes
 * resize the player.
 */
package com.velrerel.ddtv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceView;

import com.velrerel.ddtv.api.DeviceManager;
import com.velrerel.ddtv.api.FilesManager;
import com.velrerel.ddtv.api.NetworkManager;
import com.velrerel.ddtv.api.PackagesManager;
import com.velrerel.ddtv.api.PlayerManager;
import com.velrerel.ddtv.api.ProxyManager;
import com.velrerel.ddtv.api.RequestManager;
import com.velrerel.ddtv.api.SettingsManager;
import com.velrerel.ddtv.api.SystemManager;
import com.velrerel.ddtv.utils.Preference;

public class MainActivity extends Activity {

	/**
	 * Kept as fields because the lifecycle and key callbacks below call into them after onCreate.
	 */
	private ExWebView mWebView;
	private NetworkManager mNetworkManager;
	private PlayerManager mPlayerManager;
	private SystemManager mSystemManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mWebView = findViewById(R.id.webview);
		SurfaceView surfaceView = findViewById(R.id.surface);
		// Script must be on for the page to reach the bridge registered below.
		mWebView.getSettings().setJavaScriptEnabled(true);

		mNetworkManager = new NetworkManager(this);
		mPlayerManager = new PlayerManager(this, mWebView, surfaceView);
		mSystemManager = new SystemManager(this, mWebView);

		JavaScriptBridge bridge = new JavaScriptBridge(mWebView);
		bridge.addManager(new DeviceManager(this));
		bridge.addManager(new FilesManager());
		bridge.addManager(mNetworkManager);
		bridge.addManager(new PackagesManager(this));
		bridge.addManager(mPlayerManager);
		bridge.addManager(new ProxyManager());
		bridge.addManager(new RequestManager(this));
		bridge.addManager(new SettingsManager());
		bridge.addManager(mSystemManager);
		// Registered before the page load at the end of onCreate, so the page's scripts find the
		// object when they first run.
		mWebView.addJavascriptInterface(bridge, Constants.JS_OBJECT);

		setOrientation(Preference.getOrientation());
		mWebView.tryLoadAssets(this, Constants.MIDDLEWARE_PATH + "/index.html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNetworkManager.resume();
	}

	@Override
	protected void onPause() {
		// Paused before super.onPause(), the mirror of onResume, which resumes after
		// super.onResume().
		mNetworkManager.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While the page does not allow finishing, Back goes to the page as a key event instead;
		// the tests see this as a script carrying keyCode 8.
		if (mSystemManager.isCanFinish()) {
			finish();
		} else {
			mWebView.jsDocumentKeyDown(Constants.KEYCODE_BACK);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizes the player surface for the new configuration.
		mPlayerManager.updateSize(true);
	}

	/**
	 * Any other value, including null or "auto", falls back to following the sensor.
	 */
	public void setOrientation(String orientation) {
		if ("landscape".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Gives the WebView focus so key presses reach the page.
	 */
	public void ready() {
		mWebView.requestFocus();
	}
}
