/*
 * Stand-in for libVLC's Media: the uri that a MediaPlayer opens.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri mUri;
    private boolean mHWDecoderEnabled;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
    }

    /** Nothing native is held here; a MediaPlayer keeps the Media that it was given. */
    public void release() {
    }
}
