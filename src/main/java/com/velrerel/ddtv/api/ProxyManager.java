/*
 * Exposes statistics and controls of the local proxy to the page under the "proxy" name, through
 * the same get and set string protocol as the other managers. Every entry point checks
 * ProxyService.isLoaded first: while it is false, has() reports false for every method, get()
 * returns "" and set() does nothing. Reads pass numbers as strings, or JSON straight from the
 * service. Writes clear the proxy, start or stop prepares, remove a prepare and set the ignored
 * query names.
 */
package com.velrerel.ddtv.api;

import android.text.TextUtils;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.ProxyService;

import java.util.Arrays;

public class ProxyManager extends AbstractManager {

	public static final String NAME = "proxy";

	public static final String METHOD_AVERAGE = "average";
	public static final String METHOD_BANDWIDTHS = "bandwidths";
	public static final String METHOD_ERRORS = "errors";
	public static final String METHOD_CHUNKS = "chunks";
	public static final String METHOD_BUFFER_MAX = "buffer_max";
	public static final String METHOD_BUFFER_CURRENT = "buffer_current";
	public static final String METHOD_BANDWIDTH = "bandwidth";
	public static final String METHOD_CLEAR = "clear";
	public static final String METHOD_CACHE = "cache";
	public static final String METHOD_IGNORE_QUERYS = "ignoreQuerys";
	public static final String METHOD_VERSION_NAME = "version_name";
	public static final String METHOD_VERSION_CODE = "version_code";
	public static final String METHOD_PREPARE = "prepare";
	public static final String METHOD_STOP_PREPARE = "stopPrepare";
	public static final String METHOD_REMOVE_PREPARE = "removePrepare";

	/**
	 * has() recognises only names in this list.
	 */
	public static final String[] METHODS = new String[] {
			METHOD_AVERAGE,
			METHOD_BANDWIDTHS,
			METHOD_ERRORS,
			METHOD_CHUNKS,
			METHOD_BUFFER_MAX,
			METHOD_BUFFER_CURRENT,
			METHOD_BANDWIDTH,
			METHOD_CLEAR,
			METHOD_CACHE,
			METHOD_IGNORE_QUERYS,
			METHOD_VERSION_NAME,
			METHOD_VERSION_CODE,
			METHOD_PREPARE,
			METHOD_STOP_PREPARE,
			METHOD_REMOVE_PREPARE
	};

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public boolean has(String method, String value) {
		// Unlike PlayerManager, even the null probe fails while the proxy is not loaded.
		return ((method == null) || Arrays.asList(METHODS).contains(method)) && ProxyService.isLoaded;
	}

	@Override
	public String get(String method, String value) {
		if (ProxyService.isLoaded && method != null) {
			if (method.equals(METHOD_AVERAGE)) {
				return String.valueOf(ProxyService.getAverage());
			} else if (method.equals(METHOD_BANDWIDTHS)) {
				return ProxyService.getBandwidthsJSON();
			} else if (method.equals(METHOD_ERRORS)) {
				return ProxyService.getErrorsJSON();
			} else if (method.equals(METHOD_CHUNKS)) {
				return ProxyService.getChunksJSON();
			} else if (method.equals(METHOD_BUFFER_MAX)) {
				return String.valueOf(ProxyService.getBufferMax());
			} else if (method.equals(METHOD_BUFFER_CURRENT)) {
				return String.valueOf(ProxyService.getBufferCurrent());
			} else if (method.equals(METHOD_BANDWIDTH)) {
				return String.valueOf(ProxyService.getCurrentBandwidth());
			} else if (method.equals(METHOD_VERSION_NAME)) {
				return ProxyService.getVersionName();
			} else if (method.equals(METHOD_VERSION_CODE)) {
				return String.valueOf(ProxyService.getVersionCode());
			} else if (method.equals(METHOD_CACHE)) {
				return ProxyService.getCacheJSON();
			} else if (method.equals(METHOD_IGNORE_QUERYS)) {
				return ProxyService.getIgnoreQuerys();
			}
		}
		return "";
	}

	/**
	 * An empty or null value for prepare or stopPrepare acts on all prepares at once, while a
	 * non-empty one acts on that single value. removePrepare and ignoreQuerys are skipped when the
	 * value is null.
	 */
	@Override
	public void set(String method, String value) {
		if (ProxyService.isLoaded && method != null) {
			if (method.equals(METHOD_CLEAR)) {
				ProxyService.clearProxy();
			} else if (method.equals(METHOD_PREPARE)) {
				if (TextUtils.isEmpty(value)) {
					ProxyService.startPrepares();
				} else {
					ProxyService.prepareProxy(value);
				}
			} else if (method.equals(METHOD_STOP_PREPARE)) {
				if (TextUtils.isEmpty(value)) {
					ProxyService.stopPrepares();
				} else {
					ProxyService.stopPrepare(value);
				}
			}  else if (value != null) {
				if (method.equals(METHOD_REMOVE_PREPARE)) {
					ProxyService.removePrepare(value);
				} else if (method.equals(METHOD_IGNORE_QUERYS)) {
                    ProxyService.setIgnoreQuerys(value);
                }
            }
		}
	}

	@Override
	public String[] methods() {
		return METHODS;
	}
}
