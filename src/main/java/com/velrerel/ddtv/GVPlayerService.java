/*
 * Static front for a player service reached through PlayUriParser.getHttpUri(). init registers a
 * callback and sends SopCastParams for initialization, play hands a URL to the service and starts
 * it, and the traffic methods start and stop one shared NetTraffic monitor.
 */
package com.velrerel.ddtv;

import com.elvalin.custom.networktraffic.NetTraffic;
import com.elvalin.custom.player.PlayUriParser;

public class GVPlayerService {
	private static final NetTraffic mNetTraffic = new NetTraffic();
	public static int g_player_ret = -1;

	public static final String PREFIX_URL = "gvppp";

    public static class SopCastParams {

        public String server_ip;
        public String username;
        public String password;
        public String key;
        public String term_type;

    }

    public static void init(SopCastParams params, PlayUriParser.uriCallBack testActive) {

		PlayUriParser.getHttpUri().setCallBack(testActive);

        // Initialization is retried on each init until a call stores 0. isInit is true once any
        // code other than -1 is stored.
        if(g_player_ret != 0) {
            g_player_ret = PlayUriParser.getHttpUri().PPPServiceInit(params.server_ip,
                    params.username,
                    params.password,
                    params.key,
                    params.term_type);
        }

    }

    public static boolean isInit(){
		return g_player_ret != -1;
	}

    public static void play(String url) {
        PlayUriParser.getHttpUri().setPlayUri(url);
        PlayUriParser.getHttpUri().startToHttpUri();
    }

	public static void startTraffic() {
		mNetTraffic.start();
	}

	public static void stopTraffic() {
		mNetTraffic.stop();
	}

}
