/*
 * Adapts SurfaceHolder.Callback to ITTSHCListener, forwarding only changes and destruction.
 */
package com.ss.ttm.player;

import android.view.SurfaceHolder;

/** Passes a SurfaceHolder's changes and destruction on to its player. */
public class TTSHCallback implements SurfaceHolder.Callback {
    private final ITTSHCListener mListener;

    public TTSHCallback(ITTSHCListener listener) {
        mListener = listener;
    }

    /**
     * Creation is ignored. The platform sends surfaceChanged after surfaceCreated, and that call
     * carries the same holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mListener.surfaceChanged(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mListener.surfaceDestroyed(holder);
    }
}
