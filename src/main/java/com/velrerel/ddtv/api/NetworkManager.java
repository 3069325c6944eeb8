/*
 * Reports the current connection kind as a short label and can push changes to a script callback.
 * A BroadcastReceiver built in the constructor listens for connectivity broadcasts. Once a
 * function name has been stored through set("callback", name), each broadcast calls that function
 * through getCallback with the new label. resume registers the receiver and pause unregisters it,
 * so they must come in pairs; unregistering a receiver that is not registered makes the platform
 * throw IllegalArgumentException. The pull path (get "type") and the push path both go through
 * getType(NetworkInfo), so they give the same labels.
 */
package com.velrerel.ddtv.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velrerel.ddtv.AbstractManager;

import java.util.Arrays;

public class NetworkManager extends AbstractManager {

    public static final String NAME = "network";

    public static final String METHOD_CALLBACK = "callback";
    public static final String METHOD_TYPE = "type";

    public static final String[] METHODS = new String[] {
        METHOD_TYPE,
        METHOD_CALLBACK,
    };

    private final Context mContext;
    /**
     * Name of the script function to call on connectivity changes; null or empty turns the
     * callback off.
     */
    private String mEvent;
    private final BroadcastReceiver mReceiver;
    private final IntentFilter mIntentFilter;

    public NetworkManager(Context context) {
        mEvent = null;
        mContext = context;

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The label is built from the network info carried by the broadcast rather
                    // than from a fresh query.
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // No call is made until a name is set and a callback object exists; the log
                    // line below runs either way.
                    if (!TextUtils.isEmpty(mEvent) && getCallback() != null) {
                        getCallback().jsFunction(mEvent, getType(info));
                    }

                    Log.d(NAME, "Network is changed: " + getType(info));
                }
    		}
    	};
    }

    public String name() {
        return NAME;
    }

    public boolean has(String method, String arg1) {
        return method == null || Arrays.asList(METHODS).contains(method);
    }

    public String get(String method, String arg1) {
        if (method != null) {
            if (method.equals(METHOD_CALLBACK)) {
                // Gives "" instead of null when no callback name has been set.
                return mEvent == null ? "" : mEvent;
            } else if (method.equals(METHOD_TYPE)) {
                return getType();
            }
        }
        // An unknown method gives null here, where DeviceManager and FilesManager give an empty
        // string.
        return null;
    }

    public void set(String method, String val1) {
        if (method != null) {
            if (method.equals(METHOD_CALLBACK)) {
                // Setting null or "" stops callbacks, because the receiver checks
                // TextUtils.isEmpty.
                mEvent = val1;
            }
        }
    }

    public String[] methods() {
        return METHODS;
    }

    private String getType() {
        // Asks the system for the active network; when there is none, info is null and the label
        // becomes "none".
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		return getType(info);
    }

    private String getType(NetworkInfo info) {
        // "unknown" is kept only for a mobile network whose subtype matches none of the cases
        // below.
        String net = "unknown";
        // A network that exists but is not connected is reported as "none", the same as no network
        // at all.
        if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_WIMAX) {
				net = "wifi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
					//2G
					case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        net = "2g";
                        break;
                    //3G
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        net = "3g";
                        break;
                    //4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        net = "4g";
                        break;
                }
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                net = "ethernet";
            } else {
                // Any other type uses the platform's type name in lower case, so a name "ABC"
                // gives "abc".
                net = info.getTypeName().toLowerCase();
            }
        } else {
			net = "none";
        }

        return net;
    }

    public void resume() {
    	// Until this runs, no broadcasts arrive and the callback never fires.
    	mContext.registerReceiver(mReceiver, mIntentFilter);
    }

    public void pause() {
    	mContext.unregisterReceiver(mReceiver);
    }
}
