/*
 * Stand-in for libVLC's LibVLC (the media engine is not served for this API): it keeps its options
 * and the crash listener. Nothing is decoded.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    private static OnNativeCrashListener sOnNativeCrashListener;

    private final ArrayList<String> mOptions;

    public LibVLC(ArrayList<String> options) {
        mOptions = options;
    }

    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
        sOnNativeCrashListener = listener;
    }

    /** Nothing native is held here. */
    public void release() {
    }
}
