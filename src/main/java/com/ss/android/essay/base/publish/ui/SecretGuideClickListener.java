/*
 * Click handler on the guide popup's content; the isViewValid check keeps it from dismissing a
 * popup whose screen is already going away.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;
import android.widget.PopupWindow;

/** A tap on the anonymous guide closes it. */
class SecretGuideClickListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;
    private final PopupWindow popupWindow;

    SecretGuideClickListener(UgcPublishEssayActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        if (activity.isViewValid()) {
            popupWindow.dismiss();
        }
    }
}
