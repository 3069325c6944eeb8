/*
 * Stand-in for the P2P vendor's SDK (not served): PPPServiceInit keeps the server, and
 * startToHttpUri answers a gvppp url with the local http url of its channel on that server.
 */
package com.elvalin.custom.player;

import java.net.URI;

public class PlayUriParser {

    public interface uriCallBack {
        void jni_callback_server_maintain(int maintain_time);
        void jni_callback_found_http(int error, String http_uri, String org_uri);
    }

    public static final int ERROR_NO_CHANNEL = 1;

    private static final PlayUriParser sInstance = new PlayUriParser();

    private uriCallBack mCallBack;
    private String mServer;
    private String mPlayUri;

    public static PlayUriParser getHttpUri() {
        return sInstance;
    }

    public void setCallBack(uriCallBack callBack) {
        mCallBack = callBack;
    }

    public int PPPServiceInit(String server_ip, String username, String password, String key, String term_type) {
        if (server_ip == null || server_ip.isEmpty())
            return -1;
        mServer = server_ip;
        return 0;
    }

    public void setPlayUri(String uri) {
        mPlayUri = uri;
    }

    public void startToHttpUri() {
        URI uri = URI.create(mPlayUri);
        String path = uri.getRawPath();
        if (path == null || path.length() <= 1) {
            mCallBack.jni_callback_found_http(ERROR_NO_CHANNEL, "", mPlayUri);
        } else {
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            mCallBack.jni_callback_found_http(0, "http://" + mServer + path + query, mPlayUri);
        }
    }
}
