/*
 * Splits edge-swipe handling across the two touch callbacks. onInterceptTouchEvent records the
 * down point and takes over once the gesture is a mostly horizontal rightward move past the touch
 * slop that began in the edge strip. onTouchEvent then slides the first child with the finger, and
 * on release puts it back and may run closeAction. tracking and dragging are shared between the
 * two and reset on each down and on up or cancel.
 */
package com.ss.android.sdk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a screen's page; while enabled, a drag to the right that starts at the left edge moves the
 * page along, and releasing it past a third of the width runs the close action.
 */
public class SwipeBackLayout extends FrameLayout {
    private final int touchSlop;
    private final int edgeWidth;
    private final Runnable closeAction;
    private boolean swipeEnabled = true;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;

    public SwipeBackLayout(Context context, Runnable closeAction) {
        super(context);
        this.closeAction = closeAction;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 24 dp in pixels; for example, 72 px at density 3.
        edgeWidth = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Only a down inside the edge strip can start a swipe. tracking carries that
                // decision into onTouchEvent.
                tracking = downX <= edgeWidth;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // The horizontal movement must beat the vertical. A drag of dx 30 and dy 40 stays
                // with the child, and leftward moves never qualify because dx must exceed the
                // positive slop.
                if (tracking && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true the rest of the gesture comes to onTouchEvent, and the child
        // receives a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that did not start at the edge get FrameLayout's default handling.
        if (!swipeEnabled || !tracking) {
            return super.onTouchEvent(event);
        }
        View page = getChildCount() > 0 ? getChildAt(0) : null;
        // Clamped at 0, so moving back left past the start leaves the page at rest instead of
        // shifting it left.
        float dx = Math.max(0, event.getX() - downX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (page != null) {
                    page.setTranslationX(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                if (page != null) {
                    // The page is reset before closeAction runs, so if the action does not remove
                    // the screen it shows unshifted.
                    page.setTranslationX(0);
                }
                // Only a real lift can close; a cancel never does. For example, with a width of
                // 1080 the drag must pass 360 px.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    closeAction.run();
                }
                return true;
            default:
                return true;
        }
    }
}
