/*
 * Closes the fragment's comment guide popup on a tap by working on the fragment's
 * commentGuidePopup field directly, and then clears that field.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** A tap on the comment-share guide closes it. */
class GuidePopupClickListener implements View.OnClickListener {
    private final EssayFeedFragment fragment;

    GuidePopupClickListener(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.commentGuidePopup != null && fragment.commentGuidePopup.isShowing()) {
            fragment.commentGuidePopup.dismiss();
        }
        // The field is cleared even when the popup had already closed, so the fragment does not
        // keep a popup that is no longer showing.
        fragment.commentGuidePopup = null;
    }
}
