/*
 * Turns size changes of the overlay's SizeChangeFrameLayout into keyboard layout: a large drop in
 * height shows the barrage input, hides the action row and sets the toolbar's keyboard margin, and
 * a large rise undoes all three.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.view.View;
import android.view.ViewGroup;

import com.ss.android.ugc.live.core.ui.chatroom.widget.SizeChangeFrameLayout;

/**
 * The soft keyboard opening (the overlay shrinks) shows the barrage switch and hides the action buttons,
 * the input bar taking their room; closing it does the reverse.
 */
class ParentSizeChangedListener implements SizeChangeFrameLayout.OnSizeChangedListener {
    /**
     * Smallest height change, in pixels, treated as the keyboard; smaller changes are ignored.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 100;

    private final LiveInteractionFragment fragment;

    ParentSizeChangedListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // An oldHeight of 0 is the first layout, not a keyboard. Example: 1800 to 1100 differs by
        // 700, so it passes and counts as shown; 1800 to 1760 is dropped.
        if (oldHeight <= 0 || Math.abs(height - oldHeight) < KEYBOARD_MIN_HEIGHT) {
            return;
        }
        boolean keyboardShown = height < oldHeight;
        if (keyboardShown) {
            fragment.showDanmuInput();
        } else {
            fragment.hideDanmuInput();
        }
        fragment.actionLayout.setVisibility(keyboardShown ? View.GONE : View.VISIBLE);
        // The params are edited and set back so the toolbar is laid out again with the new margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragment.toolbar.getLayoutParams();
        params.rightMargin = keyboardShown ? fragment.keyboardRightMargin : fragment.rightMargin;
        fragment.toolbar.setLayoutParams(params);
    }
}
