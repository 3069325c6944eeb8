/*
 * Exercises the managers through the bridge's get, set, has and methods calls. It checks the
 * values returned to the page, the files and intents the managers produce, and the events they
 * send back. Network tests use AppTest's local server, or port 1 on the loopback address where the
 * test expects the connection to fail.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.velrerel.ddtv.api.SystemManager;
import com.velrerel.ddtv.utils.Blowfish;
import com.velrerel.ddtv.utils.Preference;
import com.velrerel.ddtv.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ManagersTest extends AppTest {

	@Test
	public void discovery() {
		// Names come back as a JSON array; an unknown manager gives an empty one.
		assertEquals("[\"name\",\"icon\",\"start\"]", tbplayer.methods("packages"));
		assertEquals("[]", tbplayer.methods("nothing"));
		assertTrue(tbplayer.has("player"));
		// has takes either a manager name alone or a manager and one of its methods.
		assertTrue(tbplayer.has("player", "play"));
		assertFalse(tbplayer.has("player", "rewind"));
		assertFalse(tbplayer.has("nothing"));
	}

	@Test
	public void device() throws Exception {
		assertEquals("1", tbplayer.get("build"));
		assertEquals("1.0", tbplayer.get("version"));
		assertEquals("Robolectric", tbplayer.get("device_name"));
		// The Android id "a1b2c3" set in AppTest, in upper case.
		assertEquals("A1B2C3", tbplayer.get("device_id"));
		assertEquals("UNKNOWN", tbplayer.get("device", "serial_id"));
		assertTrue(Double.parseDouble(tbplayer.get("diagonal")) > 0);
		// The MAC list may be empty in the test environment; otherwise it is a JSON array of
		// strings.
		assertTrue(tbplayer.get("device_mac").isEmpty() || tbplayer.get("device_mac").startsWith("[\""));
		// Encrypting and then decrypting with the same key must give the text back.
		assertEquals("abcde", Blowfish.decrypt("key12345678", Blowfish.encrypt("key12345678", "abcde")));
	}

	@Test
	public void files() throws Exception {
		// A temporary folder holding one 3-byte file and one empty subfolder.
		File dir = Files.createTempDirectory("files").toFile();
		File file = new File(dir, "a.txt");
		Files.write(file.toPath(), "abc".getBytes());
		new File(dir, "sub").mkdir();

		Object[] list = Utils.fromJSON(tbplayer.get("filesList", "file://" + dir), Object[].class);
		// The listing order is not fixed, so entries are sorted by their text; "{name=a.txt" sorts
		// before "{name=sub".
		Arrays.sort(list, (a, b) -> a.toString().compareTo(b.toString()));
		assertEquals("{name=a.txt, uri=file://" + file + ", size=3.0, folder=false, type=file}", list[0].toString());
		assertEquals("{name=sub, uri=file://" + dir + "/sub, size=0.0, folder=true, type=folder}", list[1].toString());
		// The root list includes the SD card only while external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(tbplayer.get("rootList").contains("SD card\",\"uri\":\"file://"));
		assertEquals("3", tbplayer.get("files", "size", file.getPath()));
		assertTrue(tbplayer.has("files", file.getPath()));

		// Removing the file must delete it from disk and make has report it as gone.
		tbplayer.set("files", "remove", file.getPath());
		assertFalse(file.exists());
		assertFalse(tbplayer.has("files", file.getPath()));
	}

	@Test
	public void networkType() {
		// The actual type depends on the machine, so only the set of allowed names is checked.
		assertTrue(Arrays.asList("wifi", "2g", "3g", "4g", "ethernet", "none").contains(tbplayer.get("network", "type")));
	}

	@Test
	public void packages() {
		String app = activity.getPackageName();
		assertTrue(tbplayer.get("packages").contains("\"name\":\"DDTV\",\"packageName\":\"" + app + "\""));
		assertEquals("DDTV", tbplayer.get("packages", "name", app));
		byte[] icon = Base64.decode(tbplayer.get("packages", "icon", app), Base64.DEFAULT);
		// A PNG starts with one byte followed by the letters "PNG", so bytes 1 to 3 identify the
		// icon's format.
		assertEquals("PNG", new String(icon, 1, 3));
		assertFalse(tbplayer.has("packages", "no.such.app"));

		// Starting the app's own package must launch MainActivity.
		tbplayer.set("packages", "start", app);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settings() {
		// Settings use the "settings:name" form for get and set, and the plain name for has and
		// methods.
		tbplayer.set("settings:quality", "hd");
		assertEquals("hd", tbplayer.get("settings:quality"));
		// A missing setting returns the default passed as the second argument.
		assertEquals("def", tbplayer.get("settings:missing", "def"));
		assertTrue(tbplayer.has("settings", "quality"));
		assertTrue(tbplayer.methods("settings").contains("\"quality\""));

		// Setting with no value deletes the setting; get then returns an empty string when no
		// default is passed.
		tbplayer.set("settings:quality");
		assertFalse(tbplayer.has("settings", "quality"));
		assertEquals("", tbplayer.get("settings:quality"));
	}

	@Test
	public void systemUpdate() throws Exception {
		// 3000 zero bytes served as the update file.
		String url = serve("/app.apk", new byte[3000]);
		tbplayer.set("update", url);
		// Completion is awaited first; by then the progress event with 34 must already have been
		// sent.
		awaitSent("$(document).trigger(\"update\", \"complete\");");
		assertTrue(sent("$(document).trigger(\"update\", \"progress\", 34);"));
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Constants.VND_PACKAGE, install.getType());
		// The install intent must carry the package type and point at a file holding all 3000
		// bytes.
		assertEquals(3000, new File(install.getData().getPath()).length());

		// The test expects no answer on port 1, so the update must report an error.
		tbplayer.set("update", "http://127.0.0.1:1/app.apk");
		awaitSent("$(document).trigger(\"update\", \"error\");");
	}

	@Test
	public void systemMethods() throws Exception {
		tbplayer.set("clearCache");
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		tbplayer.set("canFinish", "0");
		assertEquals("0", tbplayer.get("canFinish"));

		tbplayer.set("alert", "Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		tbplayer.set("alert", "");
		// An empty alert shows no toast, so the count stays at one.
		assertEquals(1, ShadowToast.shownToastCount());

		tbplayer.set("openUrl", "http://127.0.0.1:1/page");
		assertEquals("http://127.0.0.1:1/page", shadowOf(activity).getNextStartedActivity().getDataString());
		tbplayer.set("systemSettings");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		tbplayer.set("share", "Look");
		assertEquals("Look", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		SystemManager system = new SystemManager(activity, webView);
		// Locking twice and unlocking once must release the wake lock, so repeated locks do not
		// stack.
		system.setScreenLock(true);
		system.setScreenLock(true);
		system.setScreenLock(false);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		tbplayer.set("sendStatus", "note");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started activity wraps the e-mail intent in EXTRA_INTENT; it must be addressed to
		// the report address and attach a non-empty file.
		Intent report = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {Preference.getReportEmail()}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(new File(((android.net.Uri) report.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void requests() throws Exception {
		String url = serve("/data.json", "{\"a\":1}".getBytes());
		// content returns the body directly to the caller.
		assertEquals("{\"a\":1}", tbplayer.get("content", url));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "content.txt");
		Files.write(file.toPath(), "local".getBytes());
		// A file under external storage is readable; the one in the temporary folder is outside
		// every storage and reads as empty.
		assertEquals("local", tbplayer.get("content", "file://" + file));
		File outside = File.createTempFile("content", ".txt");
		Files.write(outside.toPath(), "private".getBytes());
		assertEquals("", tbplayer.get("content", "file://" + outside));

		// Names the page function f that asynchronous responses are delivered to.
		tbplayer.set("event", "f");
		tbplayer.set("request:7", url);
		// The reply to request id 7 arrives as f("response:7", body), with the body escaped as a
		// JSON string.
		awaitSent("f(\"response:7\", \"{\\\"a\\\":1}\");");
		tbplayer.set("request:8", "file://" + outside);
		// A refused file still gets an answer, with an empty body.
		awaitSent("f(\"response:8\", \"\");");
	}
}
