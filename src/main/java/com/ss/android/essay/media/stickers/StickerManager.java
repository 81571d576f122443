/*
 * A process-wide singleton: each init call replaces the instance with a new one, and getInstance
 * returns null until init has run. prepare has no effect.
 */
package com.ss.android.essay.media.stickers;

import android.content.Context;

/**
 * The sticker pictures of the advanced edit. The maker readies it when it starts; nothing reads a
 * sticker list (the VideoMuxer stand-in draws no sticker layers), so none is kept.
 */
public class StickerManager {
    private static StickerManager sInstance;

    public static synchronized void init(Context context) {
        sInstance = new StickerManager();
    }

    public static synchronized StickerManager getInstance() {
        return sInstance;
    }

    public void prepare() {
    }
}
