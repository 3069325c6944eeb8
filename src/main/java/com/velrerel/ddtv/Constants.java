/*
 * Holds app-wide constants: middleware server and operator defaults, startup flags kept as "0"/"1"
 * strings, local proxy URL templates, asset page names, the log tag prefix and timing. The
 * byte-array strings are built at class initialization and are not compile-time constants, so
 * other classes read them at runtime instead of inlining them.
 */
package com.velrerel.ddtv;

public class Constants {

//middleware.default.data
	public static final String DEFAULT_MIDDLEWARE_SERVER       = new String(new byte[]{116, 101, 108, 101, 98, 114, 101, 101, 122, 101, 46,  99, 111, 109}); //DDTV Middleware server
	/**
	 * Decoded from bytes with the platform default charset, like the strings around it. It is not
	 * a compile-time constant, so it cannot serve as a switch case label.
	 */
	public static final String DEFAULT_CUSTOM_MIDDLEWARE_SERVER= new String(new byte[]{ 99, 117, 115, 116, 111, 109,  46,  99, 111, 109});                   //Default custom Middleware server
	public static final String DEFAULT_CUSTOM_OPERATOR_ID      = new String(new byte[]{ 99, 117, 115, 116, 111, 109,  46, 105, 100});                         //Default custom operator id
	public static final String DEFAULT_CUSTOM_CHANNEL          = new String(new byte[]{ 99, 117, 115, 116, 111, 109,  46, 99, 104, 97, 110, 110, 101, 108}); //Default custom channel

	public static final String CUSTOM_MIDDLEWARE_SERVER        = "custom.com";                      // Custom Middleware server
	public static final String CUSTOM_CHANNEL                  = "671";                             // Custom channel id
	public static final String CUSTOM_OPERATOR_ID              = "1405";                            // Custom operator id
	/**
	 * The trailing comma adds no element, so the array has two entries.
	 */
	public static final String [] WHITE_LIST_URL               = {"google","facebook",};            // Domens without Middleware server use for playback

//middleware.IP
	public static final int DEFAULT_OPERATOR                   = 0;       // Use Custom Mode. 0 - custom operator

//middleware.data
	public static final String MIDDLEWARE_PATH                 =  "middleware";                     // Middleware folder in assets

//middleware.param
	public static final String DEFAULT_AUTOSTART               =  "0";                              // Autorun route option
	public static final String DEFAULT_AUTOSTART_HLS_CACHE     =  "0";                              // Autorun m3u8 cash
	public static final String DEFAULT_LANGUAGE                =  "ru";                             // Language
	public static final String DEFAULT_DEBUG_MIDDLEWARE        =  "0";                              // Debug mode Middleware
	/**
	 * Concatenated at class initialization from DEFAULT_MIDDLEWARE_SERVER, which must stay
	 * declared above. Referencing it before its declaration would be an illegal forward reference.
	 */
	public static final String DEFAULT_EMAIL_REPORT             =  "error@" + DEFAULT_MIDDLEWARE_SERVER; // Default error report email
//settings.param
	public static final String DEFAULT_DECODER                 = "hardware";
//end
	public static final String USER_AGENT_STRING               = "tbplayer/android";
	public static final String PROXY_LOCATION                  = "127.0.0.1:8081";
	/**
	 * Templates for String.format, where the single %s takes the target URL. format inserts it
	 * verbatim, so any escaping is the caller's job.
	 */
	public static final String PROXY_URL_TS                    = "http://" + PROXY_LOCATION + "/tbplay?url=%s";
	public static final String PROXY_URL_M3U8                  = "http://" + PROXY_LOCATION + "/tbplay.m3u8?url=%s";
	public static final String PROXY_URL_TORRENT               = "http://" + PROXY_LOCATION + "/tbtorrent?url=%s";
	public static final String NETWORK_PROBLEM_URL             = "network_problem.html";
	public static final String LOADING_URL                     = "loading.html";

	public static final String EVENT_UPDATE                    = "update";

	public static final String JS_OBJECT                       = "tbplayer";
	public static final String PLUING_APK                      = "pluing.apk";

	public static final String VND_PACKAGE                     = "application/vnd.android.package-archive";
	public static final String DOWNLOAD_FOLDER_NAME            = "ddtv";
	/**
	 * Prefix for log tags; ExWebView and JavaScriptBridge append their own suffix to it.
	 */
	public static final String PRE_TAG                         = "TBPlayer/";

	public static final int KEYCODE_BACK                       = 8;
	public static final int KEYCODE_TOOLS                      = 32;

	public static final int RECONNECT_INTERVAL                 = 5 * 1000;


}
