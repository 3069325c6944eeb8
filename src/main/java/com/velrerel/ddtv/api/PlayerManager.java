/*
 * Bridges string-keyed calls from the web page to a native video player: get and set dispatch a
 * method name plus an optional string value to playback, preview, fullscreen, volume and P2P
 * actions. Player events flow back through onEvent into a page JavaScript function registered with
 * the event method. Most actions are posted to the activity's UI thread, so a set call usually
 * returns before its effect happens. The shared state is the current player, the URL last opened
 * and the preview flag. play(url, position) decides how a URL is routed (P2P service, local file,
 * local proxy or direct), and _play replaces the player and starts it. Preview mode raises the
 * surface view above the web view at a given rectangle, and leaving it raises the web view again.
 */
package com.velrerel.ddtv.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.elvalin.custom.player.PlayUriParser;
import com.google.gson.Gson;
import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.Constants;
import com.velrerel.ddtv.ExWebView;
import com.velrerel.ddtv.GVPlayerService;
import com.velrerel.ddtv.MainActivity;
import com.velrerel.ddtv.ProxyService;
import com.velrerel.ddtv.players.AbstractPlayer;
import com.velrerel.ddtv.players.HWPlayer;
import com.velrerel.ddtv.players.OnEventListener;
import com.velrerel.ddtv.players.VLCPlayer;
import com.velrerel.ddtv.uri.URI;
import com.velrerel.ddtv.utils.Preference;
import com.velrerel.ddtv.utils.Utils;

import java.net.URLEncoder;
import java.util.Arrays;

public class PlayerManager extends AbstractManager implements
		OnEventListener {

	public static final String NAME = "player";
	public static final String METHOD_PLAY = "play";
	public static final String METHOD_PAUSE = "pause";
	public static final String METHOD_STOP = "stop";
	public static final String METHOD_PLAY_PREVIEW = "playPreview";
	public static final String METHOD_STOP_PREVIEW = "stopPreview";
	public static final String METHOD_SHOW_PREVIEW = "showPreview";
	public static final String METHOD_HIDE_PREVIEW = "hidePreview";
	public static final String METHOD_RESIZE_PREVIEW = "resizePreview";
	public static final String METHOD_POSITION = "position";
	public static final String METHOD_FULLSCREEN = "fullscreen";
	public static final String METHOD_PLAYING = "playing";
	public static final String METHOD_CURRENT_POSITION = "currentPosition";
	public static final String METHOD_DURATION = "duration";
	public static final String METHOD_DECODERS = "decoders";
	public static final String METHOD_VIDEO = "video";
	public static final String METHOD_EVENT = "event";
	public static final String METHOD_ORIENTATION = "orientation";
	public static final String METHOD_READY = "ready";
	public static final String METHOD_ASPECT = "aspect";
	public static final String METHOD_ASPECT_LIST = "aspectList";
	public static final String METHOD_PLAY_EXTERNAL = "playExternal";
	public static final String METHOD_SOPCAST = "sopcast";
	public static final String METHOD_VOLUME = "volume";

	/**
	 * Every name the manager answers to; has() accepts only these, so a new method must be added
	 * here as well as to the get or set dispatch.
	 */
	public static final String[] METHODS = new String[] {METHOD_PLAY, METHOD_PAUSE, METHOD_STOP, METHOD_PLAY_PREVIEW, METHOD_STOP_PREVIEW,
			METHOD_SHOW_PREVIEW, METHOD_HIDE_PREVIEW, METHOD_RESIZE_PREVIEW, METHOD_POSITION, METHOD_FULLSCREEN, METHOD_PLAYING,
			METHOD_CURRENT_POSITION, METHOD_DURATION, METHOD_DECODERS, METHOD_VIDEO, METHOD_EVENT,
			METHOD_ORIENTATION, METHOD_READY, METHOD_ASPECT, METHOD_ASPECT_LIST, METHOD_PLAY_EXTERNAL, METHOD_SOPCAST, METHOD_VOLUME };

	/**
	 * Written on the calling thread by onFullScreen before its UI-thread runnable reads it back
	 * through isFullscreen().
	 */
	private boolean mFullscreen = false;
	/**
	 * True while the surface view sits above the web view; changed only inside UI-thread
	 * runnables.
	 */
	private boolean mPreviewMode = false;

	private final MainActivity mActivity;
	private final ExWebView mWebView;
	private final SurfaceView mSurfaceView;

	private AbstractPlayer mPlayer = null;

	/**
	 * URL actually handed to the player, which after proxy routing can differ from mOpenUrl.
	 */
	private String mCurrentPlayUrl = null;
	/**
	 * URL as the page requested it, compared with new play and preview requests so the same stream
	 * can move between main view and preview without reopening; the stop paths reset it to an
	 * empty string.
	 */
	private String mOpenUrl = null;
	/**
	 * Name of the page JavaScript function that receives player events; null until set with the
	 * event method.
	 */
	private String mJSPlayerEventFunction = null;

	public PlayerManager(MainActivity activity, ExWebView webView, SurfaceView surfaceView) {
		this.mActivity = activity;
		this.mWebView = webView;
		this.mSurfaceView = surfaceView;
		// A player is created up front with the preferred decoder and no position, so get and set
		// calls have one to act on before anything is played.
		this.mPlayer = AbstractPlayer.init(activity, Preference.getDecoder(), surfaceView, this, null);
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public boolean has(String method, String value) {
		// A null method counts as supported, so callers can probe the manager itself; the value is
		// ignored.
		return method == null || Arrays.asList(METHODS).contains(method);
	}

	/**
	 * Every result is a string: flags as "1" or "0", numbers through String.valueOf, and "" for a
	 * null or unknown method. Queries run on the calling thread, not the UI thread.
	 */
	@Override
	public String get(String method, String value) {
		if (method != null) {
			if (method.equals(METHOD_FULLSCREEN)) {
				return isFullscreen() ? "1" : "0";
			} else if (method.equals(METHOD_VIDEO)) {
				return mPlayer != null ? mPlayer.getPositionJSON() : "";
			} else if (method.equals(METHOD_PLAYING)) {
				return mPlayer != null && mPlayer.isPlaying() ? "1" : "0";
			} else if (method.equals(METHOD_CURRENT_POSITION)) {
				return mPlayer == null ? "0" : String.valueOf(mPlayer.getCurrentPosition());
			} else if (method.equals(METHOD_DURATION)) {
				return mPlayer == null ? "0" : String.valueOf(mPlayer.getDuration());
			} else if (method.equals(METHOD_DECODERS)) {
				return AbstractPlayer.getDecodersJSON();
			} else if (method.equals(METHOD_ASPECT)) {
				return String.valueOf(mPlayer.getAspect());
			} else if (method.equals(METHOD_ASPECT_LIST)) {
				return AbstractPlayer.getAspectList();
			} else if (method.equals(METHOD_SOPCAST)) {
				return String.valueOf(GVPlayerService.isInit());
			} else if (method.equals(METHOD_VOLUME)) {
				return String.valueOf(getVolume());
			}
		}
		return "";
	}

	/**
	 * Methods up to play accept a null value; all later ones are skipped when value is null.
	 * Numeric values are parsed directly, so a non-numeric aspect, position or volume throws
	 * NumberFormatException to the caller.
	 */
	@Override
	public void set(String method, String value) {
		if (method != null) {
			if (method.equals(METHOD_READY)) {
				ready();
			} else if (method.equals(METHOD_PAUSE)) {
				pause();
			} else if (method.equals(METHOD_STOP)) {
				stop();
			} else if (method.equals(METHOD_STOP_PREVIEW)) {
				stopPreview();
			} else if (method.equals(METHOD_SHOW_PREVIEW)) {
				// No rectangle is passed, so the surface is raised wherever the player currently
				// sits.
				toPreview(null);
			} else if (method.equals(METHOD_HIDE_PREVIEW)) {
				exitPreview();
			} else if (method.equals(METHOD_PLAY)) {
				// An empty value resumes the current player instead of opening a URL.
				playMain(value);
			} else if (value != null) {
				if (method.equals(METHOD_PLAY_PREVIEW)) {
					playPreview(value);
				} else if (method.equals(METHOD_RESIZE_PREVIEW)) {
					resizePreview(value);
				} else if (method.equals(METHOD_EVENT)) {
					mJSPlayerEventFunction = value;
				} else if (method.equals(METHOD_ORIENTATION)) {
					setOrientation(value);
				} else if (method.equals(METHOD_ASPECT)) {
					setAspect(Integer.parseInt(value));
				} else if (method.equals(METHOD_FULLSCREEN)) {
					// Any value other than "1" leaves fullscreen.
					onFullScreen(value.equals("1"));
				} else if (method.equals(METHOD_POSITION)) {
					setPosition(Double.valueOf(value));
				} else if (method.equals(METHOD_VIDEO)) {
					if (mPlayer != null) mPlayer.setPositionJson(value);
				} else if (method.equals(METHOD_SOPCAST)) {
					initSopCast(value);
				} else if (method.equals(METHOD_PLAY_EXTERNAL)) {
					playExternal(value);
				} else if (method.equals(METHOD_VOLUME)) {
					setVolume(Float.valueOf(value));
				}
			}
		}
	}

	@Override
	public String[] methods() {
		return METHODS;
	}

    /**
     * Hands the URL to an installed app through an ACTION_VIEW intent; any exception, such as no
     * matching activity, is only printed.
     */
    private void playExternal(final String url) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
					// setDataAndType replaces the data given to the constructor and adds the video
					// MIME type, which narrows the apps that match.
					intent.setDataAndType(Uri.parse(url), "video/*");
					mActivity.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }
        });
	}

    /**
     * Parses the rectangle on the calling thread, then scales each field by screen density on the
     * UI thread: with density 2.0, w=320 becomes 640 pixels. Aspect is set to 1 before the new
     * position is applied.
     */
    private void resizePreview(String json) {
		final ResizePreviewJson resizePreviewJson = Utils.fromJSON(json, ResizePreviewJson.class);
		mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	AbstractPlayer.Position position = new AbstractPlayer.Position();
            	position.width = (int) (resizePreviewJson.w * Utils.getDensityFloat(mActivity));
            	position.height = (int) (resizePreviewJson.h * Utils.getDensityFloat(mActivity));
            	position.left = (int) (resizePreviewJson.x * Utils.getDensityFloat(mActivity));
            	position.top = (int) (resizePreviewJson.y * Utils.getDensityFloat(mActivity));

            	mPlayer.setAspect(1);
            	mPlayer.setPosition(position);
            }
        });
	}

	/**
	 * Three cases: an empty URL resumes playback; the URL already open in preview just leaves
	 * preview so the stream keeps playing; any other URL stops a running preview and opens the new
	 * one.
	 */
	private void playMain(String url) {
		if (TextUtils.isEmpty(url)) {
			play();
		} else {
			if (mOpenUrl != null && mOpenUrl.equals(url) && mPreviewMode) {
				exitPreview();
			} else {
				if (mPreviewMode) {
					stopPreview();
				}
				play(url, null);
			}
		}
	}

	/**
	 * A null position leaves the player's placement alone and only raises the surface.
	 */
	private void toPreview(final AbstractPlayer.Position position) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (position != null) {
					mPlayer.setPosition(position);
				}
				mSurfaceView.bringToFront();
				mPreviewMode = true;
			}
		});
	}

	private void exitPreview() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.bringToFront();
				mPreviewMode = false;
				// Clears the preview rectangle by passing null to the player.
				mPlayer.setPosition(null);
			}
		});
	}

	/**
	 * stop() posts its own runnable, so the release runs after this one finishes; mOpenUrl is
	 * emptied so a later request for the same URL opens it afresh.
	 */
	private void stopPreview() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				stop();
				mWebView.bringToFront();
				mPreviewMode = false;
				mOpenUrl = "";
			}
		});
	}

	/**
	 * Rectangle scaling matches resizePreview but runs on the calling thread. setAspect(1) is
	 * queued before either branch's runnable, so it reaches the player that exists at that moment.
	 */
	private void playPreview(String json) {
		final PlayPreviewJson previewJson = Utils.fromJSON(json, PlayPreviewJson.class);

		final AbstractPlayer.Position position = new AbstractPlayer.Position();
		position.width = (int) (previewJson.w * Utils.getDensityFloat(mActivity));
		position.height = (int) (previewJson.h * Utils.getDensityFloat(mActivity));
		position.left = (int) (previewJson.x * Utils.getDensityFloat(mActivity));
		position.top = (int) (previewJson.y * Utils.getDensityFloat(mActivity));

		setAspect(1);

		// A matching URL outside preview is already playing in the main view, so only the view is
		// moved.
		if (mOpenUrl != null && mOpenUrl.equals(previewJson.url) && !mPreviewMode) {
			toPreview(position);
		} else {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Runs on the UI thread, so the runnable that _play posts is queued behind
					// this one; mPreviewMode is already true when the new player starts.
					play(previewJson.url, position);
					mSurfaceView.bringToFront();
					mPreviewMode = true;
				}
			});
		}
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onFinished() {
		// Runs when any playback finishes, whether or not it came from the P2P service.
		GVPlayerService.stopTraffic();
	}

	/**
	 * Resumes the existing player without changing its URL.
	 */
	public void play() {
		Log.d(NAME, "play");
		mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	mPlayer.play();
            }
        });
	}

	public void pause() {
		Log.d(NAME, "pause");
		mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	mPlayer.pause();
            }
        });
	}

	/**
	 * Routing by scheme: the P2P prefix goes to the P2P service, and only if it is initialised;
	 * file URLs play with force_sw true; others go through the local proxy when it is loaded, or
	 * play directly. mOpenUrl is set first, so preview logic sees the request even if routing
	 * fails. Any exception from parsing or encoding is only printed.
	 */
	public void play(final String url, final AbstractPlayer.Position position) {
		Log.d(NAME, "play = " + url);
		mOpenUrl = url;
		try {
			boolean isLoadedProxy = ProxyService.isLoaded;
			URI playURL = URI.parse(url);
			// Reads the proxy query value with "1" as the fallback default.
			String proxy = playURL.popQuery("proxy", "1");
			if (playURL.scheme().equals(GVPlayerService.PREFIX_URL)) {
				if (GVPlayerService.isInit()) {
					GVPlayerService.startTraffic();
					// This branch never reaches _play.
					GVPlayerService.play(playURL.toString());
				}
			} else if (playURL.scheme().equals("file")) {
				_play(url, true, position);
			} else {
				// type=audio forces the software decoder when hardware is preferred; a missing
				// type reads as "none".
				boolean force_sw = playURL.getQuery("type", "none").equals("audio");
				if (isLoadedProxy) {
					// Route through the local proxy: torrents, full proxying ("1") or host rewrite ("2")
					if (playURL.path() != null && playURL.path().indexOf(".torrent") > 0) {
						// A torrent is detected by ".torrent" anywhere past the first character of
						// the path, and is always played with force_sw true.
						_play(String.format(Constants.PROXY_URL_TORRENT, URLEncoder.encode(playURL.toString(), "UTF-8")),
								true, position);
						return;
					} else if (proxy == null || proxy.equals("1")) {
						String proxy_url = playURL.toString();
						proxy_url = proxy_url.replace(".m3u8", "");
						String format = Utils.isJellyBeanOrLater() ? Constants.PROXY_URL_M3U8 : Constants.PROXY_URL_TS;
						_play(String.format(format, URLEncoder.encode(proxy_url, "UTF-8")), force_sw, position);
						return;
					} else if (proxy.equals("2")) {
						// Mode "2" keeps the URL but moves its original location into a tbproxy
						// parameter and points the location at the proxy.
						playURL.addParam("tbproxy", playURL.location());
						playURL.setLocation(Constants.PROXY_LOCATION);
						_play(playURL.toString(), force_sw, position);
						return;
					}
				}
				// Reached when the proxy is not loaded, or when the proxy value is neither "1" nor
				// "2".
				_play(playURL.toString(), force_sw, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the player on the UI thread: the web view is made transparent, the old player is
	 * released, and a new one is built with the chosen decoder, with the old instance passed to
	 * init. Example: force_sw true with a hardware preference picks the software decoder; force_sw
	 * false keeps the preference.
	 */
	public void _play(final String url, final boolean force_sw, final AbstractPlayer.Position position) {
		Log.d(NAME, "_play " + url);
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	if (!mWebView.isTransparent()) {
            		mWebView.enableTransparent(true);
            	}
                mCurrentPlayUrl = url;
                if (mPlayer != null) {
					mPlayer.release();
				}

				String decoder = force_sw && Preference.getDecoder().equals(HWPlayer.DECODER_HARDWARE) ?
						VLCPlayer.DECODER_SOFTWARE : Preference.getDecoder();

				mPlayer = AbstractPlayer.init(mActivity, decoder, mPlayer,
						mSurfaceView, PlayerManager.this, position);

				mPlayer.setPosition(position);
                mPlayer.play(mCurrentPlayUrl);
			}
		});
	}

	/**
	 * mOpenUrl is cleared only when a player exists.
	 */
	public void stop() {
		Log.d(NAME, "stop");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mPlayer != null) {
					mPlayer.release();
					mOpenUrl = "";
				}
			}
		});
	}

	/**
	 * Parses the params with Gson and initialises the P2P service. In the found-HTTP callback,
	 * error 0 with a non-empty URI plays that URI with no position; any other result shows a toast
	 * with the error number.
	 */
	public void initSopCast(String params) {
		Gson gson = new Gson();
		GVPlayerService.SopCastParams sopCastParams = gson.fromJson(params, GVPlayerService.SopCastParams.class);

		GVPlayerService.init(sopCastParams, new PlayUriParser.uriCallBack() {

			@Override
			public void jni_callback_server_maintain(int maintain_time) {
			}

			@Override
			public void jni_callback_found_http(int error, String http_uri, String org_uri) {
				if (error == 0 && !TextUtils.isEmpty(http_uri)) {
					_play(http_uri, false, null);
				} else {
					Toast.makeText(mActivity, "P2P error #" + error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setOrientation(final String value) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActivity.setOrientation(value);
			}
		});
	}

	public boolean isFullscreen() {
		return mFullscreen;
	}

	/**
	 * The flag is stored on the calling thread and read back in the runnable, so the window flag,
	 * player size and system UI all follow the latest value. Entering fullscreen sizes the player
	 * to the whole display from 0,0; leaving it does no resize here.
	 */
	@SuppressLint("NewApi")
	public void onFullScreen(final boolean fullscreen) {
		Log.d(NAME, "onFullScreen = " + fullscreen);
		mFullscreen = fullscreen;

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
				if (isFullscreen()) {
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				} else {
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }

                mActivity.getWindow().setAttributes(attrs);

				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Point outSize = new Point();
				// getRealSize, from KitKat on, includes the area under the system bars, which
				// getSize leaves out.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					display.getRealSize(outSize);
				} else {
					display.getSize(outSize);
				}

        		if (isFullscreen()) {
        			mPlayer.resize(0, 0, outSize.x, outSize.y);
        		}
				
				View decorView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (isFullscreen()) {
					// Older releases get only low-profile dimming of the bars.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							decorView.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_LOW_PROFILE |
										View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_FULLSCREEN |
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									);
                    } else {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
			}
		});
	}
	
	/**
	 * Runs on the caller's thread, unlike most actions, and passes the value straight to the
	 * player.
	 */
	public void setPosition(double percent) {
        if (mPlayer != null) {
        	mPlayer.setPosition(percent);
		}
	}

	private void setAspect(final int aspect) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPlayer.setAspect(aspect);
			}
		});
	}

	private void ready() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActivity.ready();
			}
		});
	}

	/**
	 * Calls the page function with the player name and event name placed before the event's own
	 * values.
	 */
	@Override
	public void onEvent(AbstractPlayer player, String name, Object... values) {
		if (mJSPlayerEventFunction != null && !mJSPlayerEventFunction.isEmpty()) {
			mWebView.jsFunction(mJSPlayerEventFunction, Utils.prepend(values, player.getPlayerName(), name));
		} else {
			Log.e(NAME, "Player event function is not set!");
		}
	}

	/**
	 * The first-load flag is dropped while preview mode is on.
	 */
	public void updateSize(boolean firstLoad) {
		mPlayer.updateVideoSize(firstLoad && !mPreviewMode);
	}

	public void updateSize() {
		updateSize(false);
	}

	/**
	 * STREAM_MUSIC volume as a 0 to 100 percentage: level 7 of a maximum of 15 gives 700/15, about
	 * 46.7.
	 */
	public float getVolume() {
		AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
		return (100f * am.getStreamVolume(AudioManager.STREAM_MUSIC)) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Inverse of getVolume with truncation: 50 with a maximum of 15 gives (int)(750/100) = 7.
	 * Flags 0 means no volume UI is shown.
	 */
	public void setVolume(float value) {
		AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (value * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/100), 0);
	}

	/**
	 * Shape of the playPreview JSON: a URL plus x, y, h and w, which playPreview multiplies by
	 * screen density.
	 */
	public static class PlayPreviewJson {

		public PlayPreviewJson(String url, int x, int y, int h, int w) {
			this.url = url;
			this.x = x;
			this.y = y;
			this.h = h;
			this.w = w;
		}

		public final String url;
		public final int x;
		public final int y;
		public final int h;
		public final int w;
	}

	/**
	 * The same rectangle without a URL, read by resizePreview.
	 */
	public static class ResizePreviewJson {

		public ResizePreviewJson(int x, int y, int h, int w) {
			this.x = x;
			this.y = y;
			this.h = h;
			this.w = w;
		}

		public final int x;
		public final int y;
		public final int h;
		public final int w;
	}
}
