/*
 * Each connection is served on its own thread. serve reads the request line, picks a branch by
 * parameter or path, and answers with a body from relay or torrent. relay, fetch, cacheKey and the
 * public getters share the static cache, chunk and error lists under the class lock. Prepare
 * threads walk playlists ahead of playback and fill that same cache.
 */
package com.velrerel.ddtv;

import android.util.Log;

import com.velrerel.ddtv.uri.URI;
import com.velrerel.ddtv.utils.AsyncClient;
import com.velrerel.ddtv.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local stream proxy on Constants.PROXY_LOCATION. It starts when the class is first used:
 * /tbplay.m3u8?url=U fetches U with ".m3u8" put back at the end of its path, or U as given
 * when that fails, /tbplay?url=U fetches U, /tbtorrent?url=U relays a torrent's web seed,
 * and a request with a tbproxy parameter fetches its own path from that host. Playlists are
 * rewritten so that their entries come back through the proxy; chunks are recorded and kept
 * in a memory cache.
 */
public class ProxyService {

	private static final String TAG = Constants.PRE_TAG + "ProxyService";

	private static final String VERSION_NAME = "1.0";
	private static final int VERSION_CODE = 1;
	/**
	 * 64 MiB, that is 67,108,864 bytes of cached chunk bodies, before the oldest are evicted.
	 */
	private static final long BUFFER_MAX = 64L * 1024 * 1024;
	private static final String PLAYLIST_HEADER = "#EXTM3U";
	private static final String M3U8 = ".m3u8";

	/**
	 * Set only after the server socket is bound; it stays false when binding fails.
	 */
	public static boolean isLoaded = false;

	/**
	 * One fetched chunk: its size in bytes and the rate it arrived at, in bytes per second.
	 */
	private static class Chunk {
		final String url;
		final long size;
		final long bandwidth;

		Chunk(String url, long size, long bandwidth) {
			this.url = url;
			this.size = size;
			this.bandwidth = bandwidth;
		}
	}

	private static class Failure {
		final String url;
		final String reason;

		Failure(String url, String reason) {
			this.url = url;
			this.reason = reason;
		}
	}

	/**
	 * Insertion-ordered, so eviction in relay drops the chunks cached earliest.
	 */
	private static final LinkedHashMap<String, byte[]> sCache = new LinkedHashMap<String, byte[]>();
	/**
	 * Sum of the lengths of the bodies in sCache, updated on every put, eviction and clear.
	 */
	private static long sBufferCurrent = 0;
	private static final List<Chunk> sChunks = new ArrayList<Chunk>();
	private static final List<Failure> sErrors = new ArrayList<Failure>();
	private static final Set<String> sPrepares = new LinkedHashSet<String>();
	/**
	 * Synchronized on its own because prepare threads read it without the class lock; removing a
	 * url here is what tells its thread to stop.
	 */
	private static final Set<String> sBuffering = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Comma-separated parameter names that cacheKey strips before a url is used as a key.
	 */
	private static String sIgnoreQuerys = "";

	static {
		try {
			String[] location = Constants.PROXY_LOCATION.split(":");
			// PROXY_LOCATION is split as host and port; the server binds to that address with a
			// backlog of 50.
			final ServerSocket server = new ServerSocket(Integer.parseInt(location[1]), 50, InetAddress.getByName(location[0]));
			isLoaded = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							final Socket socket = server.accept();
							new Thread(new Runnable() {
								@Override
								public void run() {
									serve(socket);
								}
							}).start();
						} catch (IOException e) {
							Log.e(TAG, "Accept failed: " + e);
						}
					}
				}
			});
			// Daemon, so the endless accept loop does not keep the process alive; an accept
			// failure is logged and the loop goes on.
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			Log.e(TAG, "Cannot listen on " + Constants.PROXY_LOCATION + ": " + e);
		}
	}

	private static void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			// The second word of the request line is the target, such as "/tbplay?url=...". A
			// connection that closes before sending a line ends in the outer catch and is only
			// logged.
			String[] request = reader.readLine().split(" ");
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
				// headers are not used
			}

			// Prefixing the proxy's own address lets URI split the target into a path and a query.
			URI uri = URI.parse("http://" + Constants.PROXY_LOCATION + request[1]);
			String url = uri.getQuery("url", null);
			url = url == null ? null : URLDecoder.decode(url, "UTF-8");
			// popQuery takes tbproxy out, so the relayed url keeps the other parameters but not
			// this one.
			String host = uri.popQuery("tbproxy", null);
			OutputStream out = socket.getOutputStream();
			try {
				byte[] body;
				// tbproxy wins over any path: the request's own path and remaining query are
				// fetched from that host.
				if (host != null) {
					uri.setLocation(URLDecoder.decode(host, "UTF-8"));
					body = relay(uri.toString());
				} else if (url != null && uri.path().equals("/tbplay.m3u8")) {
					try {
						body = relay(withM3U8(url));
					} catch (IOException e) {
						body = relay(url);
					}
				} else if (url != null && uri.path().equals("/tbplay")) {
					body = relay(url);
				} else if (url != null && uri.path().equals("/tbtorrent")) {
					body = torrent(url);
				} else {
					respond(out, "404 Not Found", "text/plain", new byte[0]);
					return;
				}
				// The content type follows the body's first bytes, not the branch that produced
				// it.
				boolean playlist = isPlaylist(body);
				respond(out, "200 OK", playlist ? "application/vnd.apple.mpegurl" : "application/octet-stream", body);
			} catch (IOException e) {
				respond(out, "502 Bad Gateway", "text/plain", String.valueOf(e).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			Log.e(TAG, "Request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private static String withM3U8(String url) {
		// The suffix goes before the first '#' or '?', whichever comes earlier, or at the very end
		// when neither is present.
		int end = url.length();
		for (char c : new char[] {'#', '?'}) {
			if (url.indexOf(c) >= 0 && url.indexOf(c) < end)
				end = url.indexOf(c);
		}
		return url.substring(0, end) + M3U8 + url.substring(end);
	}

	private static boolean isPlaylist(byte[] body) throws IOException {
		return new String(body, 0, Math.min(body.length, PLAYLIST_HEADER.length()), "UTF-8").equals(PLAYLIST_HEADER);
	}

	/**
	 * Fetches url and answers its body; a playlist comes back with its entries routed through the
	 * proxy, a chunk is recorded and cached.
	 */
	private static byte[] relay(String url) throws IOException {
		String key = cacheKey(url);
		synchronized (ProxyService.class) {
			// A cached key is answered without a fetch; only non-playlist bodies are ever stored,
			// so playlists are fetched every time.
			if (sCache.containsKey(key))
				return sCache.get(key);
		}
		long start = System.nanoTime();
		byte[] body = fetch(url);
		if (isPlaylist(body))
			return rewritePlaylist(url, new String(body, "UTF-8")).getBytes("UTF-8");

		// At least one nanosecond, so the rate never divides by zero; example: 2,000,000 bytes in
		// 500,000,000 ns gives 2,000,000 * 1,000,000,000 / 500,000,000 = 4,000,000 bytes per
		// second.
		long nanos = Math.max(1, System.nanoTime() - start);
		synchronized (ProxyService.class) {
			sChunks.add(new Chunk(url, body.length, body.length * 1000000000L / nanos));
			sCache.put(key, body);
			sBufferCurrent += body.length;
			Iterator<byte[]> it = sCache.values().iterator();
			// Evicts from the oldest entry until the total is within BUFFER_MAX; the entry just
			// added goes too if it alone exceeds the limit.
			while (sBufferCurrent > BUFFER_MAX && it.hasNext()) {
				sBufferCurrent -= it.next().length;
				it.remove();
			}
		}
		return body;
	}

	private static byte[] fetch(String url) throws IOException {
		try {
			return AsyncClient.read(new URL(url).openStream());
		} catch (IOException e) {
			synchronized (ProxyService.class) {
				// Every failed fetch is recorded for getErrorsJSON before the exception is passed
				// on.
				sErrors.add(new Failure(url, String.valueOf(e)));
			}
			throw e;
		}
	}

	private static String rewritePlaylist(String url, String playlist) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : playlist.split("\r?\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// Relative entries are resolved against the playlist's own url, so each proxied
				// entry is absolute.
				String entry = new URL(new URL(url), line).toString();
				// Nested playlists lose every ".m3u8" and go to the playlist form, which puts it
				// back; other entries go to the chunk form. Tags and blank lines pass through
				// unchanged, and each output line ends in '\n'.
				line = entry.contains(M3U8) ?
						String.format(Constants.PROXY_URL_M3U8, URLEncoder.encode(entry.replace(M3U8, ""), "UTF-8")) :
						String.format(Constants.PROXY_URL_TS, URLEncoder.encode(entry, "UTF-8"));
			}
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	private static synchronized String cacheKey(String url) {
		URI uri = URI.parse(url);
		for (String name : sIgnoreQuerys.split(",")) {
			while (!name.isEmpty() && uri.popQuery(name.trim(), null) != null) {
				// every occurrence of an ignored parameter is taken out
			}
		}
		return uri.toString();
	}

	/**
	 * No BitTorrent engine is served here: as its plain stand-in, the .torrent at url is read and
	 * the file is relayed from the torrent's web seed (url-list, with the file's name appended
	 * where the entry ends in "/"). A torrent without a web seed is an error.
	 */
	private static byte[] torrent(String url) throws IOException {
		Map<?, ?> torrent = (Map<?, ?>) bdecode(fetch(url), new int[] {0});
		Object seeds = torrent.get("url-list");
		// url-list may be a single string or a list; with a list, its first seed is used.
		String seed = seeds instanceof List ? (String) ((List<?>) seeds).get(0) : (String) seeds;
		if (seed == null || seed.isEmpty())
			throw new IOException("No web seed in " + url);
		if (seed.endsWith("/")) {
			String name = (String) ((Map<?, ?>) torrent.get("info")).get("name");
			seed += URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		}
		return relay(seed);
	}

	/**
	 * Decodes one bencoded value at pos[0] and leaves pos[0] just past it; the one-element array
	 * is a cursor shared through the recursion. Example: "4:spam" finds the colon at index 1,
	 * returns "spam" and moves pos to 6.
	 */
	private static Object bdecode(byte[] data, int[] pos) throws IOException {
		byte type = data[pos[0]];
		if (type == 'i') {
			int end = indexOf(data, 'e', pos[0]);
			long value = Long.parseLong(new String(data, pos[0] + 1, end - pos[0] - 1, "US-ASCII"));
			pos[0] = end + 1;
			return value;
		} else if (type == 'l' || type == 'd') {
			pos[0]++;
			List<Object> list = new ArrayList<Object>();
			while (data[pos[0]] != 'e') {
				list.add(bdecode(data, pos));
			}
			pos[0]++;
			if (type == 'l')
				return list;
			// A dictionary is read as a flat list and then paired key, value, key, value.
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (int i = 0; i + 1 < list.size(); i += 2) {
				map.put(list.get(i), list.get(i + 1));
			}
			return map;
		}
		int colon = indexOf(data, ':', pos[0]);
		int length = Integer.parseInt(new String(data, pos[0], colon - pos[0], "US-ASCII"));
		pos[0] = colon + 1 + length;
		return new String(data, colon + 1, length, "UTF-8");
	}

	private static int indexOf(byte[] data, char c, int from) throws IOException {
		for (int i = from; i < data.length; i++) {
			if (data[i] == c)
				return i;
		}
		// A missing 'e' or ':' delimiter ends decoding with this error.
		throw new IOException("Broken torrent");
	}

	// Prepares

	private static void buffer(final String url) {
		// Marked before the thread starts, so a stop issued right after still reaches it.
		sBuffering.add(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					bufferPlaylist(url, url);
				} catch (IOException e) {
					Log.e(TAG, "Prepare " + url + " failed: " + e);
				}
				sBuffering.remove(url);
			}
		}).start();
	}

	private static void bufferPlaylist(String prepare, String url) throws IOException {
		byte[] body = fetch(url);
		if (!isPlaylist(body))
			return;
		for (String line : new String(body, "UTF-8").split("\r?\n")) {
			// Checked before each line, so stopPrepare or stopPrepares halt the walk between
			// entries, including inside nested playlists that share the same prepare key.
			if (!sBuffering.contains(prepare))
				return;
			if (!line.isEmpty() && !line.startsWith("#")) {
				String entry = new URL(new URL(url), line).toString();
				// Chunks go through relay, which fills the shared cache and chunk figures just as
				// playback would.
				if (entry.contains(M3U8))
					bufferPlaylist(prepare, entry);
				else
					relay(entry);
			}
		}
	}

	public static synchronized void prepareProxy(String url) {
		// sPrepares keeps insertion order and ignores a url it already holds, but buffering starts
		// again either way.
		sPrepares.add(url);
		buffer(url);
	}

	public static synchronized void startPrepares() {
		for (String url : sPrepares) {
			buffer(url);
		}
	}

	public static void stopPrepare(String url) {
		sBuffering.remove(url);
	}

	public static void stopPrepares() {
		sBuffering.clear();
	}

	public static synchronized void removePrepare(String url) {
		stopPrepare(url);
		sPrepares.remove(url);
	}

	// Figures

	public static synchronized String getChunksJSON() {
		return Utils.toJSON(sChunks);
	}

	public static synchronized String getBandwidthsJSON() {
		List<Long> bandwidths = new ArrayList<Long>();
		for (Chunk chunk : sChunks) {
			bandwidths.add(chunk.bandwidth);
		}
		return Utils.toJSON(bandwidths);
	}

	public static synchronized long getCurrentBandwidth() {
		return sChunks.isEmpty() ? 0 : sChunks.get(sChunks.size() - 1).bandwidth;
	}

	public static synchronized long getAverage() {
		long sum = 0;
		for (Chunk chunk : sChunks) {
			sum += chunk.bandwidth;
		}
		// Integer mean of all recorded rates; example: 3000 and 5000 give 4000, and no chunks give
		// 0.
		return sChunks.isEmpty() ? 0 : sum / sChunks.size();
	}

	public static synchronized String getErrorsJSON() {
		return Utils.toJSON(sErrors);
	}

	public static long getBufferMax() {
		return BUFFER_MAX;
	}

	public static synchronized long getBufferCurrent() {
		return sBufferCurrent;
	}

	public static synchronized String getCacheJSON() {
		return Utils.toJSON(sCache.keySet());
	}

	/**
	 * Prepares and the ignored-parameter list are kept; only the cache, figures and errors reset.
	 */
	public static synchronized void clearProxy() {
		sCache.clear();
		sBufferCurrent = 0;
		sChunks.clear();
		sErrors.clear();
	}

	public static synchronized void setIgnoreQuerys(String querys) {
		sIgnoreQuerys = querys;
	}

	public static synchronized String getIgnoreQuerys() {
		return sIgnoreQuerys;
	}

	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static int getVersionCode() {
		return VERSION_CODE;
	}
}
