/*
 * Returns true, consuming the touch, while the activity is not finishing; once it is finishing,
 * touches go on to other handlers.
 */
package com.ss.android.essay.media;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/** Keeps touches on the masks around the square video area from reaching the views below. */
public class MaskTouchListener implements View.OnTouchListener {
    private final Activity activity;

    public MaskTouchListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return !activity.isFinishing();
    }
}
