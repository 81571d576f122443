// Stand-in for the media engine's sticker muxer: it holds no sticker layers, so frames are drawn as they are.
package com.ss.android.essay.media.utils;

import android.graphics.Bitmap;

/** Draws the sticker layers of a frame over its picture; this stand-in has none to draw. */
public class VideoMuxer {
    /** Draws the layers of frame frameId onto bmp at the scale and offset; the layers drawn. */
    public int getMuxeFrame(int frameId, Bitmap bmp, float scale, float x, float y) {
        return 0;
    }

    /** Releases the layers (none here). */
    public void close() {
    }
}
