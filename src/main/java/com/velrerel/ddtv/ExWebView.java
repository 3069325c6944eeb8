/*
 * Extends WebView with a path back into page JavaScript: Java values are formatted as JS literals,
 * wrapped in an immediately invoked function and loaded as a javascript: URL, which is how it
 * serves JavaScriptCallback. Touch events also feed a gesture detector, whose fling handler turns
 * swipes into document "swipe" triggers. Other helpers load pages from the asset folder, toggle a
 * transparent background and delay invalidate requests.
 */
package com.velrerel.ddtv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExWebView extends WebView implements JavaScriptCallback {

	private static final String TAG = Constants.PRE_TAG + "ExWebView";

	private static final long DEFAULT_POST_INVALIDATE = 300;
	private boolean mTransparent = false;

	private GestureDetectorCompat mDetector;

	public static final String FILE_ANDROID_ASSET = "file:///android_asset/";

	public ExWebView(Context context) {
		super(context);
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
	}

	public ExWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
	}

	public ExWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, but its result is ignored, so WebView still handles
		// scrolling and clicks itself.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void postInvalidate() {
		// Sends the no-argument form to a 300 ms delayed invalidate on the handler, which is bound
		// to the thread that constructed the view.
		postInvalidate(DEFAULT_POST_INVALIDATE);
	}

	Handler mHandler = new Handler();

	private Runnable triggerInvalidate = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public void postInvalidate(long millis) {
		mHandler.postDelayed(triggerInvalidate, millis);
	}

	public void loadAssets(String path) {
		String url = FILE_ANDROID_ASSET.concat(path);
		loadUrl(url);
	}

	public static void loadAssets(WebView webView, String path) {
		String url = FILE_ANDROID_ASSET.concat(path);
		webView.loadUrl(url);
	}

	public boolean tryLoadAssets(Context context, String path) {

		String[] assets;
		try {
			File file = new File(path);
			// Lists the path's parent folder in the assets, or the asset root when there is none,
			// and loads only on an exact name match. For example, "a/b.html" looks for "b.html" in
			// the listing of "a".
			assets = context.getResources().getAssets().list(file.getParent() == null ? "" : file.getParent());
			List<String> list =  Arrays.asList(assets);

			if (!list.contains(file.getName()))
				return false;
			loadAssets(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void enableTransparent(boolean enable) {
		mTransparent = enable;
		enableTransparent(this, enable);
	}

	public boolean isTransparent() {
		return mTransparent;
	}

	public static void enableTransparent(WebView webView, boolean enable) {

		Log.d(TAG, "Enable transparent " + enable);

		// Fully transparent when enabled and opaque white otherwise; the layer type below follows
		// whether hardware acceleration is on.
		webView.setBackgroundColor(enable ? 0x00000000 : 0xFFFFFFFF);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			webView.setLayerType(
					webView.isHardwareAccelerated() ? WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE,
					null);
		}
	}

	public void jsDocumentKeyDown(int keyCode) {
		// Uses the page's $ to fire a synthetic keydown.navigation event on body, carrying the
		// given key code.
		String js = String.format("var e = $.Event(\"keydown.navigation\"); "
				+ "e.keyCode = %d; $(document.body).trigger(e);",
				keyCode);
		loadJS(js);
	}

	@Override
	public void jsDocumentTrigger(Object... args) {
			String func = "$(document).trigger";
			jsFunction(func ,args);
	}

	@Override
	public void jsFunction(String func, Object... args) {
		String js = String.format("%s(%s);", func, toJSLine(args));
		loadJS(js);
	}

	private static String toJSLine(Object... args) {
		final StringBuilder builder = new StringBuilder();
		for (Object arg : args) {
			final String js = toJS(arg);
			// Arguments that toJS cannot convert return null and are skipped, so later arguments
			// shift left instead of leaving a gap.
			if (js != null) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(js);
			}
		}
		return builder.toString();
	}

	private static String toJS(Object arg) {

		String js = null;

		// String is a CharSequence, so this branch catches strings too; the text is escaped and
		// put in double quotes.
		if (CharSequence.class.isInstance(arg)) {
			js = String.format("\"%s\"", escape((CharSequence) arg));
		} else if (String.class.isInstance(arg)) {
			js = String.format("\"%s\"", escape((String) arg));
		} else if (Long.class.isInstance(arg)) {
			js = String.format("%d", arg);
		} else if (Integer.class.isInstance(arg)) {
			js = String.format("%d", arg);
		} else if (Short.class.isInstance(arg)) {
			js = String.format("%d", arg);
		} else if (Double.class.isInstance(arg)) {
			// %f prints six decimals in the default locale, which may use a comma. The replace
			// keeps a valid JS number, e.g. 1.5 becomes 1.500000.
			js = String.format("%f", arg).replace(',', '.');
		} else if (Float.class.isInstance(arg)) {
			js = String.format("%f", arg).replace(',', '.');
		} else if (Boolean.class.isInstance(arg)) {
			js = (Boolean) arg ? "true" : "false";
		} else if (Character.class.isInstance(arg)) {
			js = String.format("\"%s\"", arg);
		} else {
			Log.e(TAG, "Unknown class " + arg.getClass().getSimpleName() + " to JS var");
		}

		return js;
	}

	private void loadJS(String js) {
		Log.d(TAG, "JS: " + js);
		// Wrapping the code in a function keeps its var declarations out of the page's global
		// scope.
		String url = String.format("javascript: (function() {%s})();", js);
		loadUrl(url);
	}

	private static String escape(CharSequence seq) {
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled again.
		return seq.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

			float minDistanceX = 50;
			float minDistanceY = 50;

			float distanceX = event1.getX() - event2.getX();
			float distanceY = event1.getY() - event2.getY();

			// A horizontal swipe needs more than 50 px along x and more travel in x than in y;
			// otherwise vertical travel is checked. For example, a drag from x=300 to x=200 with
			// 20 px of y travel gives distanceX=100 and triggers "left".
			if (distanceX > minDistanceX && Math.abs(distanceX) > Math.abs(distanceY)) {
				jsDocumentTrigger("swipe", "left");
			} else if (-distanceX > minDistanceX && Math.abs(distanceX) > Math.abs(distanceY)) {
				jsDocumentTrigger("swipe", "right");
			} else if (distanceY > minDistanceY) {
				jsDocumentTrigger("swipe", "up");
			} else if (-distanceY > minDistanceY) {
				jsDocumentTrigger("swipe", "down");
			}

			return true;
		}
	}

}
