/*
 * Exercises the local HTTP proxy. Fixtures are served, fetched through the Constants proxy URL
 * templates, and the proxy's stats and cache are then read with tbplayer.get("proxy", ...). Each
 * test starts with the proxy cleared and no ignored queries, so cache entries and counters from
 * earlier tests don't leak in. The tests cover playlist rewriting, chunk relay with bandwidth
 * stats, prefetching, query-insensitive cache keys, upstream failures reported as 502, and torrent
 * web-seed relay.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velrerel.ddtv.utils.AsyncClient;
import com.velrerel.ddtv.utils.Utils;

import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

public class ProxyTest extends AppTest {

	/**
	 * 3000 bytes, matching the sizes asserted below and the torrent's declared length i3000e.
	 */
	private static final byte[] CHUNK = new byte[3000];

	@Before
	public void clearProxy() {
		Arrays.fill(CHUNK, (byte) 7);
		tbplayer.set("proxy", "clear");
		tbplayer.set("ignoreQuerys", "");
	}

	/**
	 * Fills the template's format slot with the URL-encoded target.
	 */
	private static String proxy(String format, String url) throws Exception {
		return String.format(format, URLEncoder.encode(url, "UTF-8"));
	}

	private static byte[] fetch(String url) throws Exception {
		return AsyncClient.read(new URL(url).openStream());
	}

	@Test
	public void playlistAndChunksThroughProxy() throws Exception {
		String playlist = serve("/live/ch.m3u8", "#EXTM3U\n#EXTINF:1,\nseg1.ts\nlow/sub.m3u8\n".getBytes());
		String chunk = serve("/live/seg1.ts", CHUNK);
		String base = playlist.replace("/live/ch.m3u8", "");

		// Lines are #EXTM3U, #EXTINF, seg1.ts and low/sub.m3u8; relative entries are resolved
		// against /live/ before rewriting.
		String[] lines = new String(fetch(proxy(Constants.PROXY_URL_M3U8, base + "/live/ch"))).split("\n");
		assertEquals(proxy(Constants.PROXY_URL_TS, chunk), lines[2]);
		// Sub-playlists are rewritten to the m3u8 proxy form without their extension, as the
		// request itself was made.
		assertEquals(proxy(Constants.PROXY_URL_M3U8, base + "/live/low/sub"), lines[3]);

		assertArrayEquals(CHUNK, fetch(lines[2]));
		// Relaying a chunk records its url and size in the stats.
		assertTrue(tbplayer.get("proxy", "chunks").contains("\"url\":\"" + chunk + "\",\"size\":3000"));
		assertNotEquals("0", tbplayer.get("proxy", "bandwidth"));
		assertNotEquals("0", tbplayer.get("proxy", "average"));
		assertEquals(1, count(tbplayer.get("proxy", "bandwidths")));
	}

	private static int count(String jsonArray) {
		return Utils.fromJSON(jsonArray, Object[].class).length;
	}

	@Test
	public void prepareFillsCacheAndClearEmptiesIt() throws Exception {
		String playlist = serve("/p/list.m3u8", "#EXTM3U\na.ts\n".getBytes());
		String chunk = serve("/p/a.ts", CHUNK);
		tbplayer.set("prepare", playlist);
		// Polls until the prefetch has buffered the single 3000-byte chunk.
		await(() -> tbplayer.get("proxy", "buffer_current").equals("3000"));
		assertEquals("[\"" + chunk + "\"]", tbplayer.get("proxy", "cache"));

		tbplayer.set("proxy", "clear");
		assertEquals("0", tbplayer.get("proxy", "buffer_current"));
		assertEquals("[]", tbplayer.get("proxy", "cache"));
		tbplayer.set("removePrepare", playlist);
	}

	@Test
	public void ignoredQueryGivesOneCacheEntry() throws Exception {
		String chunk = serve("/c.ts", CHUNK);
		// With token ignored, both fetches below share the key chunk?q=a, so one cache entry and
		// one chunk record result.
		tbplayer.set("ignoreQuerys", "token");
		assertEquals("token", tbplayer.get("proxy", "ignoreQuerys"));
		assertArrayEquals(CHUNK, fetch(proxy(Constants.PROXY_URL_TS, chunk + "?token=1&q=a")));
		assertArrayEquals(CHUNK, fetch(proxy(Constants.PROXY_URL_TS, chunk + "?token=2&q=a")));
		assertArrayEquals(new String[] {chunk + "?q=a"}, Utils.fromJSON(tbplayer.get("proxy", "cache"), String[].class));
		assertEquals(1, count(tbplayer.get("proxy", "chunks")));
	}

	@Test
	public void unreachableUrlIsAnError() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(proxy(Constants.PROXY_URL_TS, "http://127.0.0.1:1/x.ts")).openConnection();
		// Port 1 refuses connections; the proxy answers 502 and logs the url as an error.
		assertEquals(502, connection.getResponseCode());
		assertTrue(tbplayer.get("proxy", "errors").contains("\"url\":\"http://127.0.0.1:1/x.ts\""));
	}

	@Test
	public void torrentRelaysWebSeed() throws Exception {
		String seed = serve("/seed/movie.mp4", CHUNK).replace("movie.mp4", "");
		// Bencoded torrent: url-list holds the seed base (length-prefixed), and info gives length
		// 3000 and name movie.mp4, which the proxy appends to the seed.
		String torrent = serve("/movie.torrent", ("d8:url-list" + seed.length() + ":" + seed
				+ "4:infod6:lengthi3000e4:name9:movie.mp4ee").getBytes());
		assertArrayEquals(CHUNK, fetch(proxy(Constants.PROXY_URL_TORRENT, torrent)));

		// No url-list means there is no web seed to relay, giving 502.
		String noSeed = serve("/none.torrent", "d4:infod4:name1:aee".getBytes());
		HttpURLConnection connection = (HttpURLConnection) new URL(proxy(Constants.PROXY_URL_TORRENT, noSeed)).openConnection();
		assertEquals(502, connection.getResponseCode());

		tbplayer.set("event", "f");
		// A torrent url is handed to libVLC for playback.
		tbplayer.set("play", torrent);
		awaitSent("f(\"android-vlc\", \"playing\")");
	}
}
