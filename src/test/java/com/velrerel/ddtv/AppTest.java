/*
 * Base for the Robolectric tests. Before each test it launches the app's activity, takes the
 * bridge object the activity registered, and records the page for script calls. Helpers start a
 * local http server, which is stopped after each test, and wait for the main looper to deliver the
 * app's calls.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the app from its launcher intent and records every url that the app loads in the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected MainActivity activity;
	protected ExWebView webView;
	protected JavaScriptBridge tbplayer;
	protected final List<String> loaded = new CopyOnWriteArrayList<String>();
	protected HttpServer server;

	@Before
	public void startApp() throws Exception {
		// Gives the device a fixed Android id before the activity is built, so the device tests
		// see a known value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velrerel.ddtv");
		// Built from the package's launcher intent, so the test also checks which activity the app
		// launches; setup() takes it through create, start and resume.
		activity = (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
		webView = activity.findViewById(R.id.webview);
		tbplayer = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface(Constants.JS_OBJECT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Scripts the app sends to the page arrive here as loaded urls, and sent searches
				// them.
				loaded.add(url);
			}
		});
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Runs a local http server that answers each path with the given body, other paths with 404. */
	protected String serve(final String path, final byte[] body) throws Exception {
		if (server == null) {
			// Port 0 picks a free port; one server per test holds every path registered on it.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			// Contexts match by path prefix, so a longer path under this one is answered 404 here.
			if (!exchange.getRequestURI().getPath().equals(path)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Whether the app sent this script call to the page. */
	protected boolean sent(String call) {
		// Runs tasks posted to the main thread first, so calls made just before are recorded.
		shadowOf(Looper.getMainLooper()).idle();
		for (String url : loaded) {
			if (url.contains(call))
				return true;
		}
		return false;
	}

	protected void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to ten seconds, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected void awaitSent(final String call) throws Exception {
		await(() -> sent(call));
	}
}
