/*
 * Drives the app's player through tbplayer set and get calls under Robolectric and checks three
 * things: which data source the newest shadowed MediaPlayer opens, which event messages are sent,
 * and what state reads back. The before hook records each created ShadowMediaPlayer and gives
 * every source a 60 second duration, so tests can inspect the last player and rely on known
 * timings. URLs routed to the libVLC path hit the stub MediaPlayer instead, which reports
 * "android-vlc" events once it can read a byte of the source.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerTest extends AppTest {

	/**
	 * Copy-on-write, so the create listener can append while a test reads the last entry; that
	 * last entry is the player made by the latest play request.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Before
	public void hostMedia() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Duration 60000 ms with no preparation delay, so "duration" reads 60 and prepared fires
		// as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Sets the event callback name, which is why every expected message starts with f(.
		tbplayer.set("event", "f");
	}

	private void assertPlayed(String url) {
		// Runs posted main-thread work first, so the play request has reached setDataSource before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void playRouting() throws Exception {
		// An m3u8 without a proxy parameter goes through the local proxy as tbplay.m3u8, with the
		// target's .m3u8 extension dropped and its token kept.
		tbplayer.set("play", "http://127.0.0.1:1/live/ch.m3u8?token=a");
		assertPlayed("http://127.0.0.1:8081/tbplay.m3u8?url="
				+ URLEncoder.encode("http://127.0.0.1:1/live/ch?token=a", "UTF-8"));

		// proxy=0 plays the url directly, with the parameter removed.
		tbplayer.set("play", "http://127.0.0.1:1/movie.mp4?proxy=0");
		assertPlayed("http://127.0.0.1:1/movie.mp4");

		// proxy=2 keeps the path but moves it to the local proxy, passing the original host and
		// port in tbproxy (":" encoded as %3A).
		tbplayer.set("play", "http://127.0.0.1:1/live/ch.m3u8?proxy=2");
		assertPlayed("http://127.0.0.1:8081/live/ch.m3u8?tbproxy=127.0.0.1%3A1");

		// type=audio is handled by libVLC; the served file must exist because the stub reads one
		// byte before reporting playing.
		tbplayer.set("play", serve("/radio/song.mp3", new byte[100]) + "?type=audio");
		awaitSent("f(\"android-vlc\", \"playing\")");
	}

	@Test
	public void playPauseResumeSeekStop() throws Exception {
		tbplayer.set("play", "http://127.0.0.1:1/movie.mp4?proxy=0");
		assertTrue(sent("f(\"android-hw\", \"prepared\")"));
		assertEquals("1", tbplayer.get("playing"));
		assertEquals("60", tbplayer.get("duration"));

		// Position is in seconds: 30 seeks to half of the 60 second media.
		tbplayer.set("position", "30");
		assertTrue(sent("f(\"android-hw\", \"seek_complete\")"));
		assertEquals("30", tbplayer.get("currentPosition"));

		tbplayer.set("pause");
		assertEquals("0", tbplayer.get("playing"));
		assertTrue(sent("f(\"android-hw\", \"pause\")"));

		tbplayer.set("play");
		assertEquals("1", tbplayer.get("playing"));
		assertTrue(sent("f(\"android-hw\", \"resume\")"));

		// Idling 31 seconds covers the 30 seconds left after the seek, so the shadow reports
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(sent("f(\"android-hw\", \"complete\")"));

		tbplayer.set("play", "http://127.0.0.1:1/movie.mp4?proxy=0");
		tbplayer.set("stop");
		assertEquals("0", tbplayer.get("playing"));
	}

	@Test
	public void playErrorFinishes() {
		tbplayer.set("play", "http://127.0.0.1:1/broken.mp4?proxy=0");
		// Error codes 1 and -1004 are MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, and both are passed
		// through in the event message.
		players.get(players.size() - 1).invokeErrorListener(1, -1004);
		assertTrue(sent("f(\"android-hw\", \"error\", 1, -1004)"));
	}

	@Test
	public void softwareDecoder() throws Exception {
		File file = File.createTempFile("movie", ".ts");
		java.nio.file.Files.write(file.toPath(), new byte[] {1});
		// A local .ts file is played by libVLC; it holds one byte so the stub's read succeeds.
		tbplayer.set("play", "file://" + file.getPath());
		awaitSent("f(\"android-vlc\", \"playing\")");
		assertEquals("1", tbplayer.get("playing"));
		tbplayer.set("stop");
		assertEquals("0", tbplayer.get("playing"));

		// Forcing the software decoder sends even an mp4 to libVLC, where the unreachable port 1
		// gives encountered_error.
		tbplayer.set("settings:decoder", "software");
		tbplayer.set("play", "http://127.0.0.1:1/none.mp4?proxy=0");
		awaitSent("f(\"android-vlc\", \"encountered_error\")");
	}

	@Test
	public void p2pChannels() throws Exception {
		// Strips the scheme and slashes from the served root url, leaving host:port as the P2P
		// server.
		String server = serve("/", new byte[0]).substring("http://".length()).replace("/", "");
		tbplayer.set("player", "sopcast", "{\"server_ip\":\"" + server + "\",\"username\":\"u\",\"password\":\"p\",\"key\":\"k\",\"term_type\":\"1\"}");
		assertEquals("true", tbplayer.get("player", "sopcast"));

		tbplayer.set("play", "gvppp://peer/channel1");
		// The SDK stub maps the gvppp path onto the configured server.
		assertPlayed("http://" + server + "/channel1");

		// A url with no channel path gets error 1 from the stub, which surfaces as a toast.
		tbplayer.set("play", "gvppp://peer");
		assertEquals("P2P error #1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewAndLayout() {
		SurfaceView surface = activity.findViewById(R.id.surface);
		ViewGroup frame = (ViewGroup) surface.getParent();
		tbplayer.set("player", "playPreview", "{\"url\":\"http://127.0.0.1:1/a.mp4?proxy=0\",\"x\":10,\"y\":20,\"w\":320,\"h\":180}");
		assertPlayed("http://127.0.0.1:1/a.mp4");
		// Preview x, y, w, h map to left, top, width, height, and the surface's layout params
		// follow them.
		assertEquals("{\"top\":20,\"left\":10,\"height\":180,\"width\":320}", tbplayer.get("video"));
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) surface.getLayoutParams();
		assertEquals(10, layout.leftMargin);
		assertEquals(180, layout.height);
		// Child 1 of the frame swaps between the surface and the web view as the preview is shown,
		// hidden or stopped.
		assertEquals(surface, frame.getChildAt(1));

		tbplayer.set("player", "resizePreview", "{\"x\":0,\"y\":0,\"w\":160,\"h\":90}");
		assertEquals("{\"top\":0,\"left\":0,\"height\":90,\"width\":160}", tbplayer.get("video"));

		tbplayer.set("player", "hidePreview");
		assertEquals(webView, frame.getChildAt(1));
		tbplayer.set("player", "showPreview");
		assertEquals(surface, frame.getChildAt(1));
		tbplayer.set("player", "stopPreview");
		assertEquals(webView, frame.getChildAt(1));
		assertEquals("0", tbplayer.get("playing"));

		tbplayer.set("video", "{\"top\":1,\"left\":2,\"height\":3,\"width\":4}");
		assertEquals("{\"top\":1,\"left\":2,\"height\":3,\"width\":4}", tbplayer.get("video"));
		tbplayer.set("aspect", "3");
		assertEquals("3", tbplayer.get("aspect"));
		assertEquals("[0,1,2,3,4,5]", tbplayer.get("aspectList"));
		assertEquals("[\"hardware\",\"software\"]", tbplayer.get("decoders"));
		tbplayer.set("fullscreen", "1");
		assertEquals("1", tbplayer.get("fullscreen"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void volumeAndPlayExternal() {
		tbplayer.set("player", "volume", "50");
		// 50 reads back as 46.666668, so the setter and getter don't round-trip exactly.
		assertEquals("46.666668", tbplayer.get("player", "volume"));

		tbplayer.set("player", "playExternal", "http://127.0.0.1:1/a.mp4");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());

	}
}
