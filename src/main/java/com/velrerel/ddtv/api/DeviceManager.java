/*
 * Exposes read-only device and app facts under the "device" name, each picked by a method string.
 * get matches the string against its constants and forwards to a Utils call, turning numeric
 * results into strings, while set ignores every write. has accepts a null method or any name in
 * METHODS, and methods returns that same array.
 */
package com.velrerel.ddtv.api;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.MainActivity;
import com.velrerel.ddtv.utils.Utils;

import java.util.Arrays;

public class DeviceManager extends AbstractManager {

    public static final String NAME = "device";

    public static final String METHOD_BUILD = "build";
    public static final String METHOD_SERIAL_ID = "serial_id";
    public static final String METHOD_DEVICE_ID = "device_id";
    public static final String METHOD_DEVICE_MAC = "device_mac";
    public static final String METHOD_DEVICE_NAME = "device_name";
    public static final String METHOD_DIAGONAL = "diagonal";
    public static final String METHOD_VERSION = "version";

    public static final String[] METHODS = new String[] {
        METHOD_BUILD,
        METHOD_SERIAL_ID,
        METHOD_DEVICE_ID,
        METHOD_DEVICE_MAC,
        METHOD_DEVICE_NAME,
		METHOD_DIAGONAL,
        METHOD_VERSION,
    };

    private final MainActivity mActivity;

    public DeviceManager(MainActivity activity) {
        mActivity = activity;
    }

    public String name() {
        return NAME;
    }

    public boolean has(String method, String arg1) {
        // A null method counts as supported, so asking about the manager as a whole gives true;
        // the argument is never looked at.
        return method == null || Arrays.asList(METHODS).contains(method);
    }

    public String get(String method, String arg1) {
        if (method != null) {
            if (method.equals(METHOD_BUILD)) {
                return String.valueOf(Utils.getVersionCode());
            } else if (method.equals(METHOD_DEVICE_NAME)) {
                return Utils.getDeviceName();
            } else if (method.equals(METHOD_VERSION)) {
                return Utils.getVersionName();
            } else if (method.equals(METHOD_DEVICE_ID)) {
            	return Utils.getAndroidID();
            } else if (method.equals(METHOD_DEVICE_MAC)) {
            	return Utils.getDeviceMAC();
            } else if (method.equals(METHOD_SERIAL_ID)) {
                return Utils.getHWID();
            } else if (method.equals(METHOD_DIAGONAL)) {
                // The diagonal is the only value that needs the activity, which is why the
                // constructor keeps it.
                return String.valueOf(Utils.getDiagonalInches(mActivity));
            }
        }

        // A null or unlisted method yields an empty string rather than null.
        return "";
    }

    /**
     * Every value here is read-only, so writes are dropped.
     */
    public void set(String method, String val1) {
    }

    public String[] methods() {
        return METHODS;
    }
}
