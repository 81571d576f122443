/*
 * A TextView that counts down. start resets the count, shows the first number and posts the tick
 * runnable, which reposts itself once a second, lowering and showing the count until it reaches
 * zero. At zero it hides the view and calls the listener.
 */
package com.ss.android.ugc.live.core.ui.chatroom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** Counts 3, 2, 1 a second apart before a broadcast starts, then hides and tells its listener. */
public class CountDownView extends TextView {
    private static final int FROM = 3;

    public interface CountDownListener {
        void onCountDownFinished();
    }

    private CountDownListener listener;
    /**
     * Number currently shown; tick lowers it before testing it.
     */
    private int remaining;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Trace from start: ticks at 1s, 2s and 3s show 2, then 1, then reach 0, so the
            // listener hears about three seconds after start.
            remaining--;
            if (remaining > 0) {
                setText(String.valueOf(remaining));
                postDelayed(this, 1000);
            } else {
                setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCountDownFinished();
                }
            }
        }
    };

    public CountDownView(Context context) {
        super(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Removing a pending tick first keeps a second start from running two chains that would
        // count twice as fast.
        removeCallbacks(tick);
        remaining = FROM;
        setText(String.valueOf(remaining));
        setVisibility(View.VISIBLE);
        postDelayed(tick, 1000);
    }
}
