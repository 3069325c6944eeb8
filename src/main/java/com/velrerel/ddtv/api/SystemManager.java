/*
 * Handles "system" script calls for app-level actions: get reports only the canFinish flag, and
 * set dispatches commands such as cache clearing, toasts, opening URLs or settings, sharing text
 * and self-update. UI-facing actions are posted with runOnUiThread so they can be called from any
 * thread. update downloads on its own thread, reports progress, completion or error through
 * document triggers, and then launches the package installer. The class also holds the canFinish
 * flag and a lazily created wake lock driven by setScreenLock, which set does not reach.
 */
package com.velrerel.ddtv.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.Constants;
import com.velrerel.ddtv.MainActivity;
import com.velrerel.ddtv.utils.Logcat;
import com.velrerel.ddtv.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SystemManager extends AbstractManager {
    public static final String NAME = "system";

    // methods
    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_CLEAR_CACHE = "clearCache";
    public static final String METHOD_CAN_FINISH = "canFinish";
    public static final String METHOD_SEND_STATUS = "sendStatus";
    public static final String METHOD_ALERT = "alert";
    public static final String METHOD_OPEN_URL = "openUrl";
    public static final String METHOD_SYSTEM_SETTINGS = "systemSettings";
    public static final String METHOD_SHARE = "share";

    public static final String[] METHODS = new String[]{
            METHOD_UPDATE,
            METHOD_CLEAR_CACHE,
            METHOD_CAN_FINISH,
            METHOD_SEND_STATUS,
            METHOD_ALERT,
            METHOD_OPEN_URL,
            METHOD_SYSTEM_SETTINGS,
            METHOD_SHARE,
    };

    @Override
    public String name() {
        return NAME;
    }

    private final MainActivity mActivity;
    private final WebView mWebView;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Defaults to true; changed only by set("canFinish", ...) and read back through get.
     */
    private boolean mCanFinish = true;

    public SystemManager(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public boolean has(String method, String params) {
        return method == null || Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String params) {
        // Reports the flag as "1" or "0"; every other method yields "".
        if(method != null && method.equals(METHOD_CAN_FINISH))
            return isCanFinish() ? "1" : "0";
        else
            return "";
    }
    @Override
    public void set(String method, String params) {
        if(method == null)
            return;

        // clearCache and systemSettings take no params, so they are matched before the null check;
        // every other command is ignored when params is null.
        if(method.equals(METHOD_CLEAR_CACHE))
            clearCache();
        else if(method.equals(METHOD_SYSTEM_SETTINGS))
            openNetwork();
        else if(params != null) {
            if (method.equals(METHOD_UPDATE))
                update(params);
            else if (method.equals(METHOD_CAN_FINISH))
                setCanFinish(params.equals("1"));
            else if (method.equals(METHOD_SEND_STATUS))
                sendStatus(params);
            else if (method.equals(METHOD_ALERT))
                toast(params);
            else if (method.equals(METHOD_OPEN_URL))
                openUrl(params);
            else if (method.equals(METHOD_SHARE))
                share(params);
        }
    }

    @Override
    public String[] methods() {
        return METHODS;
    }


    /**
     * Runs on a new thread because the download blocks. Each progress callback triggers "progress"
     * with the percent, then "complete" fires and an ACTION_VIEW intent with Constants.VND_PACKAGE
     * opens the downloaded file. On IOException only "error" fires and no installer is started.
     */
    public void update(final String urlUpdate) {
        Log.d(NAME, "update: "+urlUpdate);
        Thread threadUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File filename = Utils.downloadUpdate(urlUpdate, Constants.PLUING_APK, new Utils.OnProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            getCallback().jsDocumentTrigger(METHOD_UPDATE, "progress", percent);
                        }
                    });
                    getCallback().jsDocumentTrigger(METHOD_UPDATE, "complete");

                    // FLAG_ACTIVITY_NEW_TASK is set on the intent, and startActivity is called
                    // directly from the worker thread.
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(filename), Constants.VND_PACKAGE)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mActivity.startActivity(promptInstall);
                } catch (IOException e) {
                    e.printStackTrace();
                    getCallback().jsDocumentTrigger(METHOD_UPDATE, "error");
                }
            }
        });
        threadUpdate.start();
    }

    public void clearCache() {
        Log.d(NAME, "clearCache");
        mWebView.clearCache(true);
    }

    public void setCanFinish(boolean canFinish) {
        Log.d(NAME, "setCanFinish "+canFinish);
        mCanFinish = canFinish;
    }

    public boolean isCanFinish() {
        return mCanFinish;
    }

    /**
     * The FULL_WAKE_LOCK is created on first use with reference counting off, so any number of
     * acquire calls are undone by one release.
     */
    public void setScreenLock(boolean lock) {
        Log.d(NAME, "setScreenLock = " + lock);
        if(mWakeLock == null) {
            mWakeLock = ((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK, NAME);
            mWakeLock.setReferenceCounted(false);
        }

        if(lock) {
            mWakeLock.acquire();
        } else {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            // Dropping the instance makes the next setScreenLock(true) build a new lock.
            mWakeLock = null;
        }
    }

    public void sendStatus(final String params) {
        Log.d(NAME, "sendStatus params = " + params);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logcat.send(mActivity, params);
            }
        });
    }

    public void toast(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty text shows no toast.
                if (text != null && !text.isEmpty())
                    Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void openUrl(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any string is parsed as a URI and offered to whichever app handles ACTION_VIEW
                // for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                mActivity.startActivity(browserIntent);
            }
        });
    }
    public void openNetwork() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the general system settings screen.
                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    private void share(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the text as a plain-text ACTION_SEND intent, started directly without a
                // chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                mActivity.startActivity(sendIntent);
            }
        });
    }
}
