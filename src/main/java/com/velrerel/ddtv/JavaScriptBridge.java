/*
 * Exposes has, set and get to page JavaScript and routes them to registered AbstractManager
 * objects keyed by name. Known shortcut names are rewritten into a call on a fixed manager such as
 * "player", "system" or "settings", with the original name passed as the value; other names are
 * looked up directly in the manager map. Each entry point catches exceptions and returns false or
 * an empty string instead. Managers must be added before page calls arrive, since an unknown name
 * is only logged.
 */
package com.velrerel.ddtv;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velrerel.ddtv.api.RequestManager;
import com.velrerel.ddtv.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaScriptBridge {

	private static final String TAG = Constants.PRE_TAG + "JS";

	public static final String PRE_METHOD_INIT = "init:";
	public static final String PRE_METHOD_SETTINGS = "settings:";
	public static final String PRE_METHOD_REQUEST = "request:";

	public static final String METHOD_INIT = "init";
	public static final String METHOD_CONTENT = "content";
	public static final String METHOD_CAN_SHARE = "canShare";



	private final JavaScriptCallback mCallback;

	/**
	 * Keys are manager names; adding a manager under an existing name replaces the earlier one.
	 */
	private final Map<String, AbstractManager> mManagers;

	public JavaScriptBridge(JavaScriptCallback callback) {
		mCallback = callback;
		mManagers = new HashMap<String, AbstractManager>();
	}

	public void addManager(AbstractManager manager) {
		Log.d(TAG, "Add manager " + manager.name() + ", methods " + Utils.toJSON(manager.methods()));
		// Every manager shares the bridge's callback, so it can call back into the page.
		manager.setCallback(mCallback);
		mManagers.put(manager.name(), manager);
	}

	public String[] getManagerList(){
		return mManagers.keySet().toArray(new String[mManagers.size()]);
	}

	// Methods for JS

	/**
	 * Returns the names of all registered managers as a JSON array
	 */
	@JavascriptInterface
	public String managers() {
		List<String> list = new ArrayList<String>();
		for(String key : mManagers.keySet()) {
			list.add(key);
		}
		// The order follows the HashMap, not the order in which managers were added.
		return Utils.toJSON(list);
	}

	@JavascriptInterface
	public String methods(String name) {
		String[] list = new String[0];
		// An unknown name passes an empty array to toJSON instead of failing.
		if(mManagers.containsKey(name)){
			list = mManagers.get(name).methods();
		}
		return Utils.toJSON(list);
	}

	/* @param name - method name, value - method parameter */
	@JavascriptInterface
	public boolean has(String name) {
		// A missing value and platform are passed on as null.
		return has(name, null, null);
	}

	@JavascriptInterface
	public boolean has(String name, String value) {
		return has(name, value, null);
	}

	@JavascriptInterface
	public boolean has(String name, String value, String platform) {
		boolean found;
		try {
			// The manager gets value and platform as its two arguments; name only selects the
			// manager.
			if (mManagers.containsKey(name) && mManagers.get(name).has(value, platform)) {
				Log.d("TBPlayer/JS/HAS", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " found.");
				found = true;
			} else {
				Log.e("TBPlayer/JS/HAS", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " not found!");
				found = false;
			}
		}catch(Exception ex) {
			Log.d("TBPlayer/JS/HAS", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " exception!");
			ex.printStackTrace();
			found = false;
		}
		return found;
	}

	/**
	 * Kept from the last set("event", ...) call and attached to later async requests; it stays
	 * null until then.
	 */
	private String mJSPlayerEventFunction = null ;

	@JavascriptInterface
	public void set(String name) {
		set(name, null, null);
	}

	@JavascriptInterface
	public void set(String name, String value) {
		set(name, value, null);
	}

	@JavascriptInterface
	public void set(String name, String value, String platform) {
		try {

			// Each shortcut calls set again with a manager name, shifting name into value and
			// value into platform. For example, set("play", "x") becomes set("player", "play",
			// "x") and then player.set("play", "x").
			if (name.equals("prepare") || name.equals("removePrepare") ||
					name.equals("stopPrepare") || name.equals("ignoreQuerys"))
				set("proxy", name, value);
			else if (name.equals("event")) {
				set("player", name, value);
				// The nested set catches its own exceptions, so this assignment always runs.
				mJSPlayerEventFunction = value;
			}
			else if(name.startsWith(PRE_METHOD_INIT)) {
				set("player", name.substring(PRE_METHOD_INIT.length()), value);
			}
			else if (name.equals("ready") || name.equals("pause") || name.equals("stop") || name.equals("play") ||
					name.equals("fullscreen") || name.equals("video") ||
					name.equals("position") || name.equals("orientation") || name.equals("aspect"))
				set("player", name, value);
			else if (name.equals("update") || name.equals("clearCache") || name.equals("canFinish") ||
					name.equals("sendStatus") || name.equals("alert") || name.equals("openUrl") ||
					name.equals("systemSettings") || name.equals("share"))
				set("system", name, value);
			else if(name.startsWith(PRE_METHOD_SETTINGS)) {
				set("settings", name.substring(PRE_METHOD_SETTINGS.length()), value);
			}
			else if(name.startsWith(PRE_METHOD_REQUEST)) {
				String url = name.substring(PRE_METHOD_REQUEST.length());
				// The request is turned into JSON and passed to the "request" manager as an async
				// call, carrying the event function current at that moment.
				RequestManager.AsyncRequestJson request = new RequestManager.AsyncRequestJson(url, value, mJSPlayerEventFunction);
				set("request", "async", Utils.toJSON(request));
			}
			else if (mManagers.containsKey(name)){
				// Reached for any name not matched above, so managers can also be called directly
				// by name.
				mManagers.get(name).set(value, platform);
				Log.d("TBPlayer/JS/SET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform));
			} else {
				Log.e("TBPlayer/JS/SET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " not found!");
			}
		}catch (Exception ex){
			Log.d("TBPlayer/JS/SET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " exception!");
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public String get(String name) {
		return get(name, null, null);
	}

	@JavascriptInterface
	public String get(String name, String value) {
		return get(name, value, null);
	}

	@JavascriptInterface
	public String get(String name, String value, String platform) {
		// Unknown names and exceptions give an empty string.
		String result = "";
		try {
			// Delegated lookups are logged by the nested call only
			if (
					name.equals("build") ||
							name.equals("device_id") ||
							name.equals("device_mac") ||
							name.equals("device_name") ||
							name.equals("version") ||
							name.equals("diagonal")
					)
				return get("device", name, value);
			else if (
					name.equals("fullscreen") ||
							name.equals("video") ||
							name.equals("playing") ||
							name.equals("currentPosition") ||
							name.equals("duration") ||
							name.equals("decoders") ||
							name.equals("aspect") ||
							name.equals("aspectList")
					)
				return get("player", name, value);
			else if(name.equals("canFinish"))
				return get("system", name, value);
			else if (name.equals("rootList") || name.equals("filesList"))
				return get("files", name, value);
			else if (name.equals("systemSettings"))
				result = "1";
			else if (name.equals(JavaScriptBridge.METHOD_CAN_SHARE))
				result= "1";
			else if(name.startsWith(PRE_METHOD_SETTINGS)) {
				// The prefix is stripped, e.g. "settings:lang" asks the settings manager for
				// "lang".
				return get("settings", name.substring(PRE_METHOD_SETTINGS.length()), value);
			}
			else if(name.startsWith(PRE_METHOD_INIT)) {
				return get("player", name.substring(PRE_METHOD_INIT.length()));
			}
			else if(name.equals(METHOD_CONTENT)) {
				// A content lookup becomes a synchronous request, with value passed through.
				return get("request", "sync", value);
			}
			else if(mManagers.containsKey(name)) {
				result = mManagers.get(name).get(value, platform);
			} else {
				Log.e("TBPlayer/JS/GET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " not found!");
				return result;
			}
			// Results over 128 characters are logged only as their length, e.g. "{300 bytes}" for
			// a 300-character result.
			Log.d("TBPlayer/JS/GET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " -> " + (result.length() > 128 ? String.format("{%d bytes}", result.length()) : result));
		}catch(Exception ex){
			Log.e("TBPlayer/JS/GET", name + " : " + (value == null ? "{null}" : value) + " " + (platform == null ? "{null}" : platform) + " exception!");
			ex.printStackTrace();
			result = "";
		}
		return result;
	}

}
