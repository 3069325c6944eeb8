package com.velrerel.ddtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerel.ddtv.utils.Utils;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void start() {
		String page = org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl();
		String managers = tbplayer.managers();
		System.out.println("Loaded page: " + page);
		System.out.println("tbplayer.managers(): " + managers);
		assertEquals("file:///android_asset/middleware/index.html", page);
		assertEquals(9, Utils.fromJSON(managers, String[].class).length);
	}
}
