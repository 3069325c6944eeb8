/*
 * Exposes URL fetching to the script side as the "request" manager, with a blocking "sync" call
 * that returns a resource body as a string and an "async" call that starts a background fetch and
 * reports back later through a script function. get dispatches to either one, while set only
 * starts an async request and drops the id it returns. The sync path returns an empty string for
 * missing input, a rejected URI or an IOException instead of throwing.
 */
package com.velrerel.ddtv.api;

import android.net.Uri;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.MainActivity;
import com.velrerel.ddtv.utils.AsyncClient;
import com.velrerel.ddtv.utils.Files;
import com.velrerel.ddtv.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class RequestManager extends AbstractManager {
    public static final String NAME = "request";

    // methods
    public static final String METHOD_ASYNC = "async";
    public static final String METHOD_SYNC = "sync";

    /**
     * Also serves as the reply to methods() and as the whitelist checked by has.
     */
    public static final String[] METHODS = new String[]{
            METHOD_ASYNC,
            METHOD_SYNC,
    };

    /**
     * Prepended to the request id in async callbacks, so id "7" is reported as "response:7".
     */
    public static final String PRE_CALLBACK_RESPONSE = "response:";

    @Override
    public String name() {
        return NAME;
    }

    private final MainActivity mActivity;

    public RequestManager(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean has(String method, String params) {
        // A null method asks whether the manager itself exists, so it answers true; otherwise only
        // "async" and "sync" count.
        return method == null || Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String params) {
        if(method != null && params != null) {
            if (method.equals(METHOD_SYNC))
                return sync(params);
            else if (method.equals(METHOD_ASYNC))
                return async(params);
        }

        // Returned for an unknown method or when either argument is null.
        return "";
    }
    @Override
    public void set(String method, String params) {
        if (METHOD_ASYNC.equals(method) && params != null)
            async(params);
    }

    @Override
    public String[] methods() {
        return METHODS;
    }


    private String sync(String _uri) {
        try {
            Uri uri = Uri.parse(_uri);
            int buffersize = 1024;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            InputStream inputStream;
            // String.valueOf turns a missing scheme into the text "null", so the startsWith checks
            // cannot throw and such input falls through to the URL branch, where new URL throws
            // MalformedURLException, an IOException, and the method returns "".
            String scheme = String.valueOf(uri.getScheme());
            // The check runs before any stream is opened, so a rejected URI costs no I/O.
            if (Files.isOutsideStorage(_uri))
                return "";
            // Any scheme starting with "file" is read through the activity's ContentResolver
            // rather than a URL connection.
            if (scheme.startsWith("file")) {
                inputStream = mActivity.getContentResolver().openInputStream(uri);
            } else if (scheme.startsWith("https")) {
                URL url = new URL(_uri);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                URL url = new URL(_uri);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            }

            byte[] buffer = new byte[buffersize];
            int len;
            // ContentResolver.openInputStream may return null, which is reported as an empty body.
            if (inputStream == null)
                return "";
            // Copies in 1024-byte chunks until read returns -1, so bodies of any length are
            // collected in memory.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            // The bytes are decoded with the platform default charset.
            return outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shape of the JSON accepted by async: id labels the reply, uri is fetched and func names the
     * script function that receives the result.
     */
    public static class AsyncRequestJson {
        public final String id;
        public final String uri;
        public final String func;
        public AsyncRequestJson(String id, String uri, String func) {
            this.id = id;
            this.uri = uri;
            this.func = func;
        }
    }
    /**
     * Returns the caller's id at once, before the fetch finishes; the response arrives on an
     * AsyncClient thread and is moved to the UI thread before the script function is called with
     * "response:"+id and the body.
     */
    public String async(String json) {
        final AsyncRequestJson requestJson = Utils.fromJSON(json, AsyncRequestJson.class);
        AsyncClient.makeRequest(requestJson.uri, requestJson.id, new AsyncClient.OnResponse() {
            @Override
            public void onResponse(final String id, final String data) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(requestJson.func, PRE_CALLBACK_RESPONSE+id, data);
                    }
                });

            }
        });
        return requestJson.id;
    }
}
