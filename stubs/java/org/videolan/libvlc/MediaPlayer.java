/*
 * Stand-in for libVLC's MediaPlayer: play() opens the media's uri (a file or a url) on a
 * background thread and reports Opening and Playing on the main thread when it can be read,
 * EncounteredError when it cannot. Nothing is decoded; the length is unknown (0).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int PositionChanged = 7;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout mVout = new IVLCVout();
    private EventListener mEventListener;
    private Media mMedia;
    private volatile boolean mPlaying;
    private long mTime;

    /**
     * The LibVLC argument is ignored here; in libVLC the player is created from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        final Media media = mMedia;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = "file".equals(media.getUri().getScheme()) ?
                            new FileInputStream(media.getUri().getPath()) :
                            new URL(media.getUri().toString()).openStream();
                    in.read();
                    in.close();
                    mPlaying = true;
                    post(Event.Opening);
                    post(Event.Playing);
                } catch (IOException e) {
                    post(Event.EncounteredError);
                }
            }
        }).start();
    }

    public void pause() {
        mPlaying = false;
        post(Event.Paused);
    }

    public void stop() {
        mPlaying = false;
        post(Event.Stopped);
    }

    /** Drops the media and the listener; nothing native is held here. */
    public void release() {
        mPlaying = false;
        mEventListener = null;
        mMedia = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * This stub only stores the value, which getTime returns unchanged; libVLC seeks playback, and
     * its time then advances as it plays.
     */
    public void setTime(long time) {
        mTime = time;
    }

    public long getLength() {
        return 0;
    }

    private void post(final int type) {
        final EventListener listener = mEventListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(new Event(type));
                }
            });
        }
    }
}
