/*
 * Wraps a LibVLC media player behind AbstractPlayer so the rest of the app can play stream URLs on
 * a SurfaceView. play(url) lazily builds one LibVLC instance and one MediaPlayer, attaches them to
 * the surface view, and starts the media; native player events are then turned into
 * OnEventListener callbacks plus string event names. A surface holder callback re-attaches or
 * detaches VLC video output as the Android surface comes and goes. release() tears both objects
 * down, so a later play(url) builds them again. Position and duration are reported in whole
 * seconds.
 */
package com.velrerel.ddtv.players;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VLCPlayer extends AbstractPlayer {
    
    private static final String PLAYER_NAME             = "android-vlc";
    private static final String TAG                     = AbstractPlayer.TAG + PLAYER_NAME;
    public static final String DECODER_SOFTWARE         = "software";    

    private LibVLC mLibVLC                              = null;
    private MediaPlayer mMediaPlayer                    = null;

    /**
     * Playing also refreshes the video size and calls onStart. Stopped, EndReached and
     * EncounteredError each call onFinished before sending their event name, so a listener gets
     * onFinished for every way playback can stop. The handler only runs while it is set on
     * mMediaPlayer, and release clears it.
     */
    private final MediaPlayer.EventListener mEventHandler = new MediaPlayer.EventListener() {

        public void onEvent(MediaPlayer.Event event) {
          
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    mOnEventListener.onEvent(VLCPlayer.this, "opening");
                    break;
                case MediaPlayer.Event.Playing:
                    updateVideoSize();    
                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(VLCPlayer.this, "playing");
                    break;
                case MediaPlayer.Event.Paused:
                    mOnEventListener.onEvent(VLCPlayer.this, "paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "end_reached");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "encountered_error");
                    break;
                case MediaPlayer.Event.PositionChanged:
                    mOnEventListener.onEvent(VLCPlayer.this, "position_changed");
                    break;
                // This event code is dropped silently so that it does not reach the default
                // warning branch.
                case 274:
                    // ignored
                    break;
                default:
                    // Unknown types are logged in hex; for example, type 256 is logged as "Unknown
                    // event (0x100)".
                    Log.w(TAG, String.format("Unknown event (0x%x)", event.type));
                    break;
            }
        }
    };

    /**
     * Android VLC player constructor
     */
    public VLCPlayer(Activity activity, 
                     SurfaceView surfaceView,
                     OnEventListener callbackPlayer,
                     Position position) {

        super(activity, PLAYER_NAME, surfaceView, callbackPlayer, position);

        // The callback is registered once per player. surfaceCreated attaches only when a
        // MediaPlayer already exists, because play(url) attaches the views itself when it first
        // creates one.
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                public void surfaceCreated(SurfaceHolder holder) {
                    
                    Log.d(TAG, "surfaceCreated");
                    // attach the surface view if missing
                    if (mMediaPlayer != null &&
                        !mMediaPlayer.getVLCVout().areViewsAttached()) {
                        mMediaPlayer.getVLCVout().attachViews();
                    }
                }

                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                  
                    Log.d(TAG,String.format("surfaceChanged (format %s, %d, %d)",
                                            pixelFormat(format),
                                            width, height));
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    
                    Log.d(TAG, "surfaceDestroyed");
                    if (mMediaPlayer != null) {
                        // Detaching here stops VLC from drawing into a surface that is gone;
                        // surfaceCreated attaches again when a new surface appears.
                        mMediaPlayer.getVLCVout().detachViews();
                    }
                }
            });
        }
    }

    /**
     * Used only for the log line in surfaceChanged. Any format outside the four listed ones is
     * shown with its number, for example "UNKNOWN (17)".
     */
    private String pixelFormat(final int format) {

        String res = null;
        
        switch (format) {
            case PixelFormat.RGB_565:
                res = "RGB_565";
                break;
            case PixelFormat.RGB_888:
                res = "RGB_888";
                break;
            case PixelFormat.RGBX_8888:
                res = "RGBX_8888";
                break;
            case PixelFormat.RGBA_8888:
                res = "RGBA_8888";
                break;
            default:
                res = String.format("UNKNOWN (%d)", format);
                break;
        }

        return res;
    }

    @Override
    /**
     * Play
     */
    public void play(String url)
    {
        // LibVLC is created on the first call, and MediaPlayer on the first call after creation or
        // release; later calls reuse both and only swap the media. Any exception is caught and
        // printed, so a failure here sends no callback to the listener.
        try {

            if (mLibVLC == null) {

                // VLC settings
                final ArrayList<String> options = new ArrayList<>();

                // Audio
                options.add("--aout=android_audiotrack");
                // The normvol filter evens out loudness, with norm-max-level setting its ceiling.
                options.add("--audio-filter=normvol");
                options.add("--norm-max-level=3.000000");
                
                mLibVLC = new LibVLC(options);
                LibVLC.setOnNativeCrashListener(new LibVLC.OnNativeCrashListener(){

                    @Override
                    public void onNativeCrash() {
                        Log.w(TAG, "NativeCrash");
                    }
                    
                });
            }

            if (mMediaPlayer == null) {

                mMediaPlayer = new MediaPlayer(mLibVLC);
                mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
                mMediaPlayer.getVLCVout().attachViews();
                mMediaPlayer.getVLCVout().addCallback(new IVLCVout.Callback() {

                    @Override
                    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
  
                        // VLC reports the decoded frame size here; the fields are stored first
                        // because updateVideoSize reads them.
                        mVideoWidth = width;
                        mVideoHeight = height;
                        updateVideoSize();
                    }

                    @Override
                    public void onSurfacesCreated(IVLCVout vlcVout) {
                        Log.d(TAG, "surfaceCreated");
                    }

                    @Override
                    public void onSurfacesDestroyed(IVLCVout vlcVout) {
                        Log.d(TAG, "surfaceDestroyed");
                    }
                });
            }

            // Keep the screen from turning off
            mSurfaceHolder.setKeepScreenOn(true);
            mMediaPlayer.setEventListener(mEventHandler);

            if(url.contains("udp://") && !url.contains("@")){
               url = url.replace("udp://","udp://@");
            }

            Log.v(TAG, "Set media for VLC : " + url);
            Media media = new Media(mLibVLC, Uri.parse(url));
            // Hardware decoding is enabled but not forced (second argument false), so VLC can
            // still fall back to software decoding.
            media.setHWDecoderEnabled(true, false);
            mMediaPlayer.setMedia(media);
            // The player holds its own reference to the media once setMedia is called, so this
            // local handle can be released right away.
            media.release();

            mMediaPlayer.play();
            // onPrepare fires as soon as play is requested; onStart follows later, from the
            // Playing event.
            mOnEventListener.onPrepare();
        
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
   
    @Override
    /**
     * Release player
     */
    public void release()
    {
        Log.v(TAG, "Release");
        if (mMediaPlayer != null) {
          // The listener is removed first so that the pause and stop below do not send a Stopped
          // event, and with it onFinished, to the listener during teardown.
          mMediaPlayer.setEventListener(null);
          Log.v(TAG, "pause");
          mMediaPlayer.pause();
          Log.v(TAG, "stop");
          mMediaPlayer.stop();
          mMediaPlayer.getVLCVout().detachViews();
          mMediaPlayer.release();
          mMediaPlayer = null;
        }
        if (mLibVLC != null) {
          mLibVLC.release();
          mLibVLC = null;
        }
        mSurfaceHolder.setKeepScreenOn(false);
    }

    @Override
    /**
     * Start playback
     */
    public void play() 
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    @Override
    /**
     * Pause
     */
    public void pause() {

        // isPlaying includes the null check, so pausing without a player, or while already paused,
        // does nothing.
        if (isPlaying()) {
           mMediaPlayer.pause();
        }
    }

    @Override
    /**
     * Is playing? 
     * @return true, if playing
     */
    public boolean isPlaying() {

        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    @Override
    /**
     * Get decoder type
     * @return decoder type (hardware or software)
     */
    public String getDecoder() {

        // Returns the same fixed label for every stream.
        return DECODER_SOFTWARE;
    }

    @Override
    /**
     * Get current position
     * @return current position  
     */
    public long getCurrentPosition() {

        // VLC time is in milliseconds and is cut down to whole seconds; for example, 65432 ms
        // gives 65. A paused or absent player reports 0.
        return (isPlaying()) ? mMediaPlayer.getTime() / 1000 : 0;
    }

    @Override
    /**
     * Get duration
     * @return duration
     */
    public long getDuration() {

        // Same unit conversion as getCurrentPosition, applied to the media length; it is also 0
        // while paused.
        return (isPlaying()) ? mMediaPlayer.getLength() / 1000 : 0;
    }

    @Override
    /**
     * Set position
     * @param sec position in sec  
     */
    public void setPosition(double sec) {

        if (mMediaPlayer != null) {
            // Seconds become milliseconds with truncation; for example, 12.3456 becomes 12345.
            mMediaPlayer.setTime((long)(sec * 1000));
        }
    }
}
