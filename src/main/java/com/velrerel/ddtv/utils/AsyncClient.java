package com.velrerel.ddtv.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches an http, https or file uri on a background thread and hands the body on. A file must
 * lie on one of the storages that Files lists.
 */
public class AsyncClient {

	private static final String TAG = "TBPlayer/AsyncClient";

	public interface OnResponse {
		void onResponse(String id, String data);
	}

	public static void makeRequest(final String uri, final String id, final OnResponse listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = "";
				try {
					if (Files.isOutsideStorage(uri))
						throw new IOException("not on a storage");
					URLConnection connection = new URL(uri).openConnection();
					connection.setRequestProperty("User-Agent", Utils.getUserAgent());
					data = new String(read(connection.getInputStream()), "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, "Request " + uri + " failed: " + e);
				}
				listener.onResponse(id, data);
			}
		}).start();
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
