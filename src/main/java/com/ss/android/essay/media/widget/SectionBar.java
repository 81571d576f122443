/*
 * Tracks a section as two x positions in range, drags the nearer thumb on touch, and reports each
 * move to a SectionBarListener. onTouchEvent picks the thumb on ACTION_DOWN. moveThumb clamps the
 * position to the bar and to the minimum width, stores it, invalidates the view and calls the
 * listener. A right end below 0 stands for the full width; getSectionRange, which every reader
 * goes through, fills it in when it is first read.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over the frame strip that select a section, in pixels from the bar's left edge.
 * Thumb 0 is the left one. The section never gets narrower than the minimum range (a percent of
 * the bar); a thumb at the bar's end is at its max state.
 */
public class SectionBar extends View {
    public enum LimitState {
        NormalState, MinLeftState, MinRightState, MaxLeftState, MaxRightState
    }

    public interface SectionBarListener {
        void onSectionReset(int pointerId, float xValue);

        void onSectionChanged(int pointerId, float xValue, LimitState state);

        void onLimitReached(LimitState state, boolean isRequestedTowards);
    }

    private final float thumbWidth;
    private final Paint paint = new Paint();
    /**
     * -1 as the right end means not yet known; getSectionRange resolves it to the bar width.
     */
    private float[] range = new float[] {0, -1};
    /**
     * Stays 0 until set, which lets the two thumbs meet.
     */
    private float minRange;
    /**
     * -1 between gestures; 0 or 1 while a thumb is being dragged.
     */
    private int activeThumb = -1;
    private SectionBarListener listener;
    private TouchEventListener touchListener;

    public SectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels.
        thumbWidth = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnSectionBarListener(SectionBarListener listener) {
        this.listener = listener;
    }

    public void setOnAllTouchEvent(TouchEventListener listener) {
        this.touchListener = listener;
    }

    /** The shortest section, as a percent of the bar's width. */
    public void setMinRange(float percent) {
        this.minRange = percent;
    }

    public void setSectionRange(float[] range) {
        // Copies the first two values, so later changes to the caller's array don't move the
        // section.
        this.range = new float[] {range[0], range[1]};
        invalidate();
    }

    public float[] getSectionRange() {
        if (range[1] < 0) {
            // Stored back, so the width found on the first read stays the right end until a thumb
            // moves it.
            range[1] = getBarWidth();
        }
        return new float[] {range[0], range[1]};
    }

    public float getThumbWidth() {
        return thumbWidth;
    }

    /** The left edge of thumb i: the left thumb lies left of the section, the right one right of it. */
    public float getThumbPosition(int i) {
        float[] r = getSectionRange();
        // For example, a range of 50..300 with 24 px thumbs puts thumb 0 at 26 and thumb 1 at 300.
        return i == 0 ? r[0] - thumbWidth : r[1];
    }

    /** Where thumb i stands, as a percent of the bar. */
    public float getThumbPercent(int i) {
        float w = getBarWidth();
        // For example, a right end of 300 on a 600 px bar gives 50; a bar of width 0 or less gives
        // 0.
        return w <= 0 ? 0 : getSectionRange()[i] * 100 / w;
    }

    private float getBarWidth() {
        // Before layout getWidth is 0, so the width from the layout params is used; MATCH_PARENT
        // and WRAP_CONTENT are negative there.
        return getWidth() > 0 ? getWidth() : getLayoutParams() != null ? getLayoutParams().width : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            // The touch listener sees every event, including the ones the bar passes on to super.
            touchListener.onTouchEvent(event);
        }
        float[] r = getSectionRange();
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer end wins and a tie picks the left thumb. For example, with a range of
                // 100..300 a touch at 200 picks thumb 0.
                activeThumb = Math.abs(x - r[0]) <= Math.abs(x - r[1]) ? 0 : 1;
                // Returning true on down keeps the gesture's move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (activeThumb >= 0) {
                    // r is a fresh copy, so the other thumb's position checked in moveThumb is
                    // current.
                    moveThumb(activeThumb, x, r);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    activeThumb = -1;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(int thumb, float x, float[] r) {
        float width = getBarWidth();
        // For example, a width of 600 with minRange 10 gives a minimum of 60 px.
        float min = width * minRange / 100;
        LimitState state = LimitState.NormalState;
        x = Math.max(0, Math.min(width, x));
        if (thumb == 0) {
            if (r[1] - x < min) {
                // For example, with the right end at 300, min 60 and a touch at 280, the left
                // thumb stops at 240 in MinLeftState.
                x = Math.max(0, r[1] - min);
                state = LimitState.MinLeftState;
            } else if (x == 0) {
                // A max state is reported only when x was clamped exactly to the edge and the
                // minimum still holds.
                state = LimitState.MaxLeftState;
            }
        } else {
            if (x - r[0] < min) {
                x = Math.min(width, r[0] + min);
                state = LimitState.MinRightState;
            } else if (x == width) {
                state = LimitState.MaxRightState;
            }
        }
        // Writes the field itself, because r is only a copy.
        range[thumb] = x;
        invalidate();
        if (listener != null) {
            if (state == LimitState.MinLeftState || state == LimitState.MinRightState) {
                // isRequestedTowards is always true here.
                listener.onLimitReached(state, true);
            }
            listener.onSectionChanged(thumb, x, state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] r = getSectionRange();
        paint.setColor(Color.YELLOW);
        canvas.drawRect(r[0] - thumbWidth, 0, r[0], getHeight(), paint);
        canvas.drawRect(r[1], 0, r[1] + thumbWidth, getHeight(), paint);
        canvas.drawRect(r[0], 0, r[1], 4, paint);
        canvas.drawRect(r[0], getHeight() - 4, r[1], getHeight(), paint);
    }
}
