/*
 * Plays a URL through Android's MediaPlayer, discarding any previous player and building a fresh
 * one on each play(url). Its callbacks are wired into OnEventListener events named by strings such
 * as "prepared", "buffering_start", "video_size_changed" or "error". Playback starts by itself
 * once asynchronous preparation ends, and isBuffering keeps play() from starting the player before
 * then. Completion and errors release the player and call onFinished before the matching event.
 * Positions and durations are exchanged in seconds.
 */
package com.velrerel.ddtv.players;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HWPlayer extends AbstractPlayer {
    public static final String DECODER_HARDWARE = "hardware";

    private static final String PLAYER_NAME = "android-hw";
    private static final String TAG = AbstractPlayer.TAG + PLAYER_NAME;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set when prepareAsync is issued and cleared in onPrepared; while it is set, play() does
     * nothing.
     */
    private boolean isBuffering = false;

    public HWPlayer(Activity activity, SurfaceView surfaceView, OnEventListener callbackPlayer, Position playerPosition) {
        super(activity, PLAYER_NAME, surfaceView, callbackPlayer, playerPosition);
        // The surface callbacks only log, so surface creation or destruction does not change
        // playback.
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged");
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                }
            });
        }
    }

    public void play(String url) {
        Log.d(TAG, "Play " + url);
        try {
            // Releasing first means at most one MediaPlayer is held at a time.
            release();

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();

            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "rendering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_end");
                            break;
                    }
                    // Returning false reports the info as not handled.
                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Release nulls mMediaPlayer, so afterwards isPlaying is false and the
                    // position getters return 0.
                    release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(HWPlayer.this, "complete");
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts as soon as preparation ends, then notifies onStart and "prepared" in
                    // that order.
                    mMediaPlayer.start();
                    isBuffering = false;
                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(HWPlayer.this, "prepared");
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The player is released before listeners hear of the error, with what and
                    // extra passed along unchanged.
                    release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(HWPlayer.this, "error", what, extra);
                    return false;
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    mOnEventListener.onEvent(HWPlayer.this, "buffering_update", percent);
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mOnEventListener.onEvent(HWPlayer.this, "seek_complete");
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // The dimensions are stored before updateVideoSize so that the buffer size and
                    // aspect layout use the new values.
                    mVideoHeight = height;
                    mVideoWidth = width;
                    mOnEventListener.onEvent(HWPlayer.this, "video_size_changed", width, height);
                    updateVideoSize();
                }
            });

            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // If setDataSource or an earlier step throws, the broad catch logs it, and neither
            // prepareAsync nor onPrepare runs.
            mMediaPlayer.setDataSource(url);
            isBuffering = true;
            mMediaPlayer.prepareAsync();
            // onPrepare fires right after prepareAsync returns, before preparation actually
            // completes.
            mOnEventListener.onPrepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        Log.v(TAG, "Release");
        if (mMediaPlayer != null) {
            try {
                // stop is called only on a playing player; release follows in both cases, and the
                // field is nulled so later calls see no player.
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void play() {
        // Resumes only a prepared, paused player and emits "resume"; while buffering or with no
        // player it does nothing.
        if (mMediaPlayer != null && !isPlaying() && !isBuffering) {
            mMediaPlayer.start();
            mOnEventListener.onEvent(this, "resume");
        }
    }
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mOnEventListener.onEvent(this, "pause");
        }
    }
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
    public String getDecoder() {
        return DECODER_HARDWARE;
    }

    @Override
    public long getCurrentPosition() {
        // Milliseconds are divided by 1000 and truncated, e.g. 90 500 ms gives 90. A paused or
        // stopped player reports 0.
        return isPlaying() ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    @Override
    public long getDuration() {
        // Like the position, this reports 0 whenever the player is not currently playing, paused
        // included.
        return isPlaying() ? mMediaPlayer.getDuration() / 1000 : 0;
    }

    @Override
    public void setPosition(double currentPosition) {
        if (mMediaPlayer != null) {
            try {
                // Seconds become milliseconds, e.g. 12.3456 becomes 12345. If the player is in a
                // state that does not allow seeking, the IllegalStateException is logged and the
                // seek is skipped.
                mMediaPlayer.seekTo((int)(currentPosition * 1000.0));
            } catch (IllegalStateException e) {
                Log.w(TAG, "!!! Can't setPosition");
                e.printStackTrace();
            }
        }
    }
}
