/*
 * Every touch goes to the gesture detector. Its result is returned for other views but is always
 * false for the message list, so the list still gets the event and can scroll. Without a detector
 * nothing is consumed.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.view.MotionEvent;
import android.view.View;

/** Feeds touches to the overlay's gestures (taps digg, flings clear the screen); the message list still scrolls. */
class InteractionTouchListener implements View.OnTouchListener {
    private final LiveInteractionFragment fragment;

    InteractionTouchListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fragment.gestureDetector == null) {
            return false;
        }
        boolean handled = fragment.gestureDetector.onTouchEvent(event);
        return v != fragment.messagesView && handled;
    }
}
