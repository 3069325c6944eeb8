/*
 * Base class for named managers that JavaScriptBridge registers and sends has, set and get calls
 * to. The bridge passes its value and platform strings as the two arguments, and gives each
 * manager the shared JavaScriptCallback through setCallback when adding it.
 */
package com.velrerel.ddtv;

public abstract class AbstractManager {

	public static final String VALUE_NULL = "0";
	public static final String VALUE_EMPTY = "";
	public static final String VALUE_NOT_SET = "-1";
	/**
	 * Disabled shares the "0" of VALUE_NULL, so the two cannot be told apart.
	 */
	public static final String VALUE_DISABLE = VALUE_NULL;
	public static final String VALUE_ENABLE = "1";

	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";

	private JavaScriptCallback mCallback = null;

	public abstract String name();
	public abstract String[] methods();

	public abstract boolean has(String name, String value);
	public abstract void set(String name, String value);
	public abstract String get(String name, String value);

	public JavaScriptCallback getCallback() {
		return mCallback;
	}

	public void setCallback(JavaScriptCallback callback) {
		mCallback = callback;
	}

}
