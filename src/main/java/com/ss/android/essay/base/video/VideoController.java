package com.ss.android.essay.base.video;

/** The screen's video player, as the screen's back handling sees it. */
public interface VideoController {
    /** True when the player used the back press (for example to leave full screen). */
    boolean handleBackPressed();
}
