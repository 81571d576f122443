package com.ss.android.essay.base.detail.ui;

/**
 * The essay detail screen as its comment list knows it: the list keeps it for the screen and calls
 * nothing on it.
 */
public interface DetailUiCallback {
}
