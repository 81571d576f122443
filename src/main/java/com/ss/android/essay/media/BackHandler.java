/*
 * The defaults chain together: canGoBack asks onBackPressed, which asks handleBackPressed, which
 * answers true. A screen that overrides either name therefore changes what canGoBack answers.
 */
package com.ss.android.essay.media;

/**
 * The back hook of the maker's screens. MediaMakerActivity asks canGoBack(); the screens answer
 * under the names onBackPressed() (record) or handleBackPressed() (cut, edit), which are the same
 * question: false means the screen keeps the back press (it shows a confirm dialog).
 */
public interface BackHandler {
    default boolean canGoBack() {
        return onBackPressed();
    }

    default boolean onBackPressed() {
        return handleBackPressed();
    }

    default boolean handleBackPressed() {
        return true;
    }

    /** Deletes the screen's temporary files; true when done. */
    default boolean releaseFiles() {
        return true;
    }
}
