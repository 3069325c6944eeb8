package com.velrerel.ddtv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.velrerel.ddtv.R;

import java.io.File;

/**
 * Collects device diagnostics into a report file on a background task and offers it through a
 * share chooser. send stores the context and extra text in static fields and starts
 * CollectLogTask. The task shows a cancelable progress dialog, runs shell commands through
 * Utils.executeShell, and then on the UI thread either opens an ACTION_SEND chooser with the file
 * attached or shows a toast. The static fields are shared, so a second send before the first
 * finishes replaces the context, the params and the task handle.
 */
public class Logcat {

    private static final String TAG = "TBPlayer/Logcat";

    private static ProgressDialog mProgressDialog;
    private static CollectLogTask mCollectLogTask;
    private static Context mContext;
    private static String mAdditionParams;

    public static void send(Context ctx, String additionParams) 
    {
        mContext = ctx;
        mAdditionParams = additionParams;

        // Create collect logs task
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
    }

    private static void showProgressDialog() 
    {
        // Create progress dialog
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Send logs...");
        mProgressDialog.setCancelable(true);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // Cancelling the dialog cancels the task, and AsyncTask then calls onCancelled
                // instead of onPostExecute, which dismisses the dialog.
                cancelCollectTask();
            }

        });

        mProgressDialog.show();
    }

    private static void dismissProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // The reference is cleared only when the dialog was still showing.
            mProgressDialog = null;
        }
    }

    private static void cancelCollectTask() 
    {
        // Only a running task is cancelled; a task that has already finished is left alone.
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    private static class CollectLogTask extends AsyncTask<Void, Void, File> {
        
        protected void onPreExecute() {

            showProgressDialog();
        }

        protected File doInBackground(Void... params) {

            // kk is the 1 to 24 hour, so the file name follows the pattern
            // report_yyyyMMdd_kkmmss.log.
            CharSequence timeStamp = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
            String outputFile = String.format("report_%s.log", timeStamp);

            // The output of these commands goes into outputFile; a null return is handled in
            // onPostExecute with a toast.
            return Utils.executeShell(outputFile, "cat /proc/version", "cat /proc/cpuinfo", "cat /proc/stat",
                                      "cat /proc/meminfo", "cat /proc/mounts", "df", "cat /system/build.prop", "logcat -v time -d");
        }

        protected void onPostExecute(File file) {

            dismissProgressDialog();
            if (file != null) {

                // The body holds the version name and code and the extra params, then leaves room
                // for the user's own message.
                String text = String.format("Version application: %s (%d)\n\nAddition params: %s\n\nYour message: ", Utils.getVersionName(), Utils.getVersionCode(), mAdditionParams);
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {Preference.getReportEmail()});
                // The Android ID is used as the subject line.
                intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAndroidID());	
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                mContext.startActivity(Intent.createChooser(intent, "Select"));

            } else {
                Toast.makeText(mContext, R.string.toast_cannot_send_logs, Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled() {

            dismissProgressDialog();
        }
    }
}
