/*
 * Text watcher that acts only after each change. It copies the whole text into contentText first,
 * so the counter and the bar tag both see the new text.
 */
package com.ss.android.essay.base.publish.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** The text changed: the characters left are shown again and the automatic channel follows the content. */
class TextWatcherImpl implements TextWatcher {
    private final UgcPublishEssayActivity activity;

    TextWatcherImpl(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.contentText = s.toString();
        // The limit is 300 characters. Example: 120 typed shows 180 left, and text over 300 gives
        // a negative number.
        activity.setLimitText(300 - s.length());
        activity.updateBarTag();
    }
}
