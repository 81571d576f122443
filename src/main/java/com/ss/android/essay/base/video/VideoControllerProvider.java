/*
 * Lets VideoPlayerProvider reach a screen's player from its context.
 */
package com.ss.android.essay.base.video;

/** A screen that has a video player. */
public interface VideoControllerProvider {
    VideoController getVideoController();
}
