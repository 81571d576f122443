/*
 * The two callbacks that TTSHCallback forwards; surface creation is not passed on, and format and
 * size are dropped.
 */
package com.ss.ttm.player;

import android.view.SurfaceHolder;

/** A player told of its display surface's changes (through TTSHCallback). */
public interface ITTSHCListener {
    void surfaceChanged(SurfaceHolder holder);

    void surfaceDestroyed(SurfaceHolder holder);
}
