/*
 * A FrameLayout that forwards onSizeChanged to one listener, so other code can react to its
 * resizing, such as the soft keyboard shrinking the window, without subclassing it.
 */
package com.ss.android.ugc.live.core.ui.chatroom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout that tells a listener when its size changes (e.g. the soft keyboard opens). */
public class SizeChangeFrameLayout extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    /**
     * One listener at a time; setting another replaces it, and null stops the calls.
     */
    private OnSizeChangedListener listener;

    public SizeChangeFrameLayout(Context context) {
        super(context);
    }

    public SizeChangeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, so the view's own handling is done before the listener may change the
        // layout.
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
