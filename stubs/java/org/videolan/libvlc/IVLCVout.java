/*
 * Stand-in for libVLC's video output: it keeps the view, whether it is attached and the callbacks
 * added. Nothing is drawn.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class IVLCVout {

    public interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
        void onSurfacesCreated(IVLCVout vlcVout);
        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private SurfaceView mVideoView;
    private boolean mAttached;

    public void setVideoView(SurfaceView view) {
        mVideoView = view;
    }

    public void attachViews() {
        mAttached = mVideoView != null;
    }

    public void detachViews() {
        mAttached = false;
    }

    public boolean areViewsAttached() {
        return mAttached;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }
}
