/*
 * Each animation frame's value becomes the send button's text colour, so the animator must produce
 * colour integers; frames that arrive after the view is gone are skipped.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.animation.ValueAnimator;

/** Colours the send button as the barrage switch animates. */
class ColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LiveInteractionFragment fragment;

    ColorUpdateListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (fragment.isViewValid()) {
            fragment.sendMessageView.setTextColor((Integer) animation.getAnimatedValue());
        }
    }
}
