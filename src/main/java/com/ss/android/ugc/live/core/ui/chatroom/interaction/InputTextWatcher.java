/*
 * Only afterTextChanged acts: in barrage mode it cuts the text back to 15 characters, then enables
 * send according to the fragment's visible-text check.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.text.Editable;
import android.text.TextWatcher;

/** Enables send only for text with something visible in it, and keeps a barrage to 15 characters. */
class InputTextWatcher implements TextWatcher {
    private static final int MAX_DANMU_LENGTH = 15;

    private final LiveInteractionFragment fragment;

    InputTextWatcher(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.isDanmuMode() && s.length() > MAX_DANMU_LENGTH) {
            // Editing inside afterTextChanged calls the watcher again; that second pass finds a
            // length of 15 and deletes nothing. Pasting 20 characters keeps the first 15.
            s.delete(MAX_DANMU_LENGTH, s.length());
        }
        fragment.sendMessageView.setEnabled(fragment.hasVisibleText(s.toString()));
    }
}
