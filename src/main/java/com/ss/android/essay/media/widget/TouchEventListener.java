/*
 * SectionBar.onTouchEvent calls it first for each event; nothing it does can stop the bar's own
 * handling.
 */
package com.ss.android.essay.media.widget;

import android.view.MotionEvent;

/** Sees every touch event of a view before the view handles it. */
public interface TouchEventListener {
    void onTouchEvent(MotionEvent event);
}
