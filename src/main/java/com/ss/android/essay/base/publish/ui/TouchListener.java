/*
 * Touch listener that acts only when the finger lifts and only once inputEditText exists; it
 * focuses the text field before showing the keyboard.
 */
package com.ss.android.essay.base.publish.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/** A tap on the writing area or the grid's empty space puts the cursor in the text and shows the keyboard. */
class TouchListener implements View.OnTouchListener {
    private final UgcPublishEssayActivity activity;

    TouchListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && activity.inputEditText != null) {
            activity.inputEditText.requestFocus();
            activity.showKeyboard();
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it,
        // including its own clicks.
        return false;
    }
}
