/*
 * Draws the recorded amount as a bar filled from the left, yellow until isLongEnough and green
 * after that, with an optional 2-pixel white mark at MIN_SHARE of the width.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recording bar: progress is the filled width in pixels. The indicator marks the shortest
 * take (MIN_SHARE of the bar, the 4 s of a 10 s take).
 */
public class ProgressView extends View {
    private static final float MIN_SHARE = 0.4f;

    /**
     * Callers write this field directly; writing it does not invalidate the view.
     */
    public int progress;
    private boolean showIndicator;
    private final Paint paint = new Paint();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowIndicator(boolean show) {
        showIndicator = show;
        invalidate();
    }

    /** Whether the take reaches the shortest length. */
    public boolean isLongEnough() {
        // For example, on a width of 500 the take counts as long enough from 200 px. A progress of
        // 0 never counts, even on a view of width 0.
        return progress > 0 && progress >= getWidth() * MIN_SHARE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isLongEnough() ? Color.GREEN : Color.YELLOW);
        canvas.drawRect(0, 0, progress, getHeight(), paint);
        if (showIndicator) {
            paint.setColor(Color.WHITE);
            float x = getWidth() * MIN_SHARE;
            canvas.drawRect(x, 0, x + 2, getHeight(), paint);
        }
    }
}
