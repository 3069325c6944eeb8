/*
 * Starts StartService on every broadcast this receiver gets; which broadcasts reach it is decided
 * by its registration outside this code.
 */
package com.velrerel.ddtv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrerel.ddtv.service.StartService;

public class BootReceiver extends BroadcastReceiver {
    
    private static final String TAG       = "TBPlayer/BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "Start service...");

        // Start service!
        Intent startServiceIntent = new Intent(context, StartService.class);
        context.startService(startServiceIntent);   
    }
}
