/*
 * Runs once per start: when the autostart preference is on it opens MainActivity, and it stops
 * itself either way.
 */
package com.velrerel.ddtv.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.velrerel.ddtv.MainActivity;
import com.velrerel.ddtv.utils.Preference;

public class StartService extends Service {

    private static final String TAG = "TBPlayer/StartService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Preference.getAutostart(this)) {
            Log.i(TAG, "Autostart");
            Intent activityIntent = new Intent(this, MainActivity.class);
            // Required when an activity is started from a non-activity context such as a service.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        }
        stopSelf();
        // The system does not restart the service after it stops or is killed.
        return START_NOT_STICKY;
    }
}
