/*
 * Base for video players that draw into a SurfaceView. It holds the target rectangle (Position),
 * the video's pixel size and an aspect mode, and from these it computes the SurfaceView's
 * FrameLayout margins and size. init is the factory: it keeps the current player when its decoder
 * matches the requested name, and otherwise builds a VLCPlayer for the software decoder name or an
 * HWPlayer for any other name. Subclasses store the video size once known and call
 * updateVideoSize. resize, setPosition and setPositionJson all recompute the layout. A zero width
 * or height in the Position means "use the display size" and is filled in on the next layout pass.
 */
package com.velrerel.ddtv.players;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

abstract public class AbstractPlayer {
    public static final String TAG = "TBPlayer/";
    public String getPlayerName() { return mPlayerName; }
    /**
     * JSON array of the two decoder names that init recognises.
     */
    public static String getDecodersJSON() {
        return GSON.toJson(new String[] {
                HWPlayer.DECODER_HARDWARE,
                VLCPlayer.DECODER_SOFTWARE
        });
    }

    public static AbstractPlayer init(Activity activity, String playerName, SurfaceView surfaceView, OnEventListener callbackPlayer, Position playerPosition) {
        return init(activity, playerName, null, surfaceView, callbackPlayer, playerPosition);
    }

    public static AbstractPlayer init(Activity activity, String playerName, AbstractPlayer currentPlayer, SurfaceView surfaceView, OnEventListener callbackPlayer, Position playerPosition) {
        // The comparison uses getDecoder(), not getPlayerName(), so a player built as "android-hw"
        // is kept when "hardware" is requested.
        if(currentPlayer == null || !currentPlayer.getDecoder().equals(playerName)) {
            if (playerName.equals(VLCPlayer.DECODER_SOFTWARE))
                currentPlayer = new VLCPlayer(activity, surfaceView, callbackPlayer, playerPosition);
            else
                currentPlayer = new HWPlayer(activity, surfaceView, callbackPlayer, playerPosition);
        }
        return currentPlayer;
    }

    private static final Gson GSON = new Gson();

    private final String mPlayerName;
    /**
     * Pixel rectangle inside the parent FrameLayout. Its field names become the JSON keys used by
     * setPositionJson and getPositionJSON.
     */
    public static class Position {
        public int top = 0;
        public int left = 0;
        public int height = 0;
        public int width = 0;
    }

    public static class VideoAspect {
        public static final int FILL = 0;
        public static final int BEST_FIT = 1;
        public static final int FORMAT_16_9 = 2;
        public static final int FORMAT_4_3 = 3;
        public static final int FORMAT_1_1 = 4;
        public static final int FORMAT_2_21_1 = 5;
    }

    /**
     * Listed in constant order, so each entry's index equals its value.
     */
    protected static int[] mAspectList = new int[] {
            VideoAspect.FILL,
            VideoAspect.BEST_FIT,
            VideoAspect.FORMAT_16_9,
            VideoAspect.FORMAT_4_3,
            VideoAspect.FORMAT_1_1,
            VideoAspect.FORMAT_2_21_1
    };

    protected Activity mActivity = null;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected OnEventListener mOnEventListener = null;
    protected int mVideoHeight;
    protected int mVideoWidth;
    protected int mAspect;

    protected Position mPosition;

    /**
     * The Position is stored by reference, so later layout passes write display sizes back into
     * the caller's object.
     */
    protected AbstractPlayer(Activity activity, String playerName, SurfaceView surfaceView, OnEventListener callbackPlayer, Position playerPosition) {
        mActivity = activity;
        mPlayerName = playerName;
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mOnEventListener = callbackPlayer;
        if(playerPosition == null)
            mPosition = getDefaultPosition();
        else
            mPosition = playerPosition;

        mVideoHeight = 0;
        mVideoWidth = 0;
        mAspect = VideoAspect.BEST_FIT;
    }

    /**
     * aspectVideo is height divided by width. If the view is relatively taller than the video, the
     * full width is kept and the height is centred vertically; otherwise the full height is kept
     * and the width is centred. Example: for a 1920x1080 view (0.5625) and 4:3 video (0.75),
     * 0.5625 > 0.75 fails, so the width is 1080 / 0.75 = 1440 and the left margin is left + (1920
     * - 1440) / 2 = left + 240.
     */
    private void resizeByAspect(FrameLayout.LayoutParams layout, float aspectVideo) {
        float aspectView  = (float)mPosition.height / (float)mPosition.width;
        if (aspectView > aspectVideo) {
            int resizeHeight = (int) ((float) mPosition.width * aspectVideo);
            layout.topMargin = mPosition.top + (mPosition.height - resizeHeight) / 2;
            layout.height = resizeHeight;
            layout.width  = mPosition.width;
            layout.leftMargin = mPosition.left;
        } else {
            int resizeWidth = (int) ((float) mPosition.height / aspectVideo);
            layout.leftMargin = mPosition.left + (mPosition.width - resizeWidth) / 2;
            layout.width  = resizeWidth;
            layout.height = mPosition.height;
            layout.topMargin = mPosition.top;
        }
    }
    public void updateVideoAspect() {
        updateVideoAspect(false);
    }
    public void updateVideoAspect(boolean force) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes the system bar areas, while the pre-KitKat fallback getSize does
        // not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        // A zero dimension is replaced by the display size, and force overwrites even an explicit
        // size. Both write into mPosition, so the change is visible through getPosition.
        if(mPosition.height == 0 || mPosition.width == 0 || force) {
            mPosition.height = point.y;
            mPosition.width = point.x;
        }
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
        // Until the video size is known, the surface simply fills the target rectangle.
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            layout.leftMargin = mPosition.left;
            layout.width = mPosition.width;
            layout.height = mPosition.height;
            layout.topMargin = mPosition.top;
        } else {
            switch (mAspect) {
                case VideoAspect.FILL:
                    layout.leftMargin = mPosition.left;
                    layout.width = mPosition.width;
                    layout.height = mPosition.height;
                    layout.topMargin = mPosition.top;
                    break;
                case VideoAspect.BEST_FIT:
                    // BEST_FIT uses the video's own ratio, e.g. 720/1280 = 0.5625.
                    resizeByAspect(layout, (float)mVideoHeight / (float)mVideoWidth);
                    break;
                case VideoAspect.FORMAT_16_9:
                    resizeByAspect(layout, 0.5625f);
                    break;
                case VideoAspect.FORMAT_4_3:
                    resizeByAspect(layout, 0.75f);
                    break;
                case VideoAspect.FORMAT_1_1:
                    resizeByAspect(layout, 1.0f);
                    break;
                case VideoAspect.FORMAT_2_21_1:
                    // This is 1/2.21, the height-over-width form of a 2.21:1 picture.
                    resizeByAspect(layout, 0.452488687782805f);
                    break;
            }
        }
        Log.d(TAG, String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)",
                layout.leftMargin, layout.topMargin, layout.width, layout.height, mVideoWidth, mVideoHeight));
        // The layout params were changed in place, so requestLayout is what applies the new
        // geometry.
        mSurfaceView.requestLayout();
        mSurfaceView.invalidate();
    }

    public void setAspect(int aspect) {
        mAspect = aspect;
        updateVideoAspect();
    }
    public int getAspect() {
        return mAspect;
    }
    public static String getAspectList() { return GSON.toJson(mAspectList); }

    public void resize(int left, int top, int width, int height) {
        mPosition.left = left;
        mPosition.top = top;
        mPosition.width = width;
        mPosition.height = height;
        updateVideoAspect();
    }
    /**
     * Malformed JSON is logged and the current position kept; JSON that parses to null falls back
     * to the default position.
     */
    public void setPositionJson(String jsonPos) {
        try {
            Position position = GSON.fromJson(jsonPos, Position.class);
            setPosition(position);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
    public void setPosition(Position position) {
        if(position == null)
            mPosition = getDefaultPosition();
        else
            mPosition = position;
        updateVideoAspect();
    }
    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }
    public Position getPosition() {
        return mPosition;
    }

    public void updateVideoSize() {
        updateVideoSize(false);
    }
    /**
     * The surface buffer is fixed to the video's pixel size only once both dimensions are
     * positive, and the layout is recomputed in every case.
     */
    public void updateVideoSize(boolean force) {
        if (mSurfaceView.getHolder() != null && mVideoWidth > 0 && mVideoHeight > 0)
            mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        updateVideoAspect(force);
    }

    public void setDefaultPosition() {
        setPosition(getDefaultPosition());
    }

    private Position getDefaultPosition() {
        Position playerPosition = new Position();
        playerPosition.top = 0;
        playerPosition.left = 0;
        // zero size is replaced by the display size in updateVideoAspect
        playerPosition.height = 0;
        playerPosition.width = 0;
        return playerPosition;
    }

    /**
     * play(url) starts a new stream, whereas play() resumes the current one.
     */
    public abstract void play(String url);
    public abstract void release();

    public abstract void play();
    public abstract void pause();
    public abstract boolean isPlaying();
    public abstract String getDecoder();

    /**
     * HWPlayer reports these values in whole seconds and takes setPosition in seconds.
     */
    public abstract long getCurrentPosition();
    public abstract long getDuration();
    public abstract void setPosition(double position);

}
