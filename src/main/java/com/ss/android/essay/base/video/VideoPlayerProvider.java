/*
 * Looks up the player through the context, which must be the screen itself implementing
 * VideoControllerProvider; its controller must also be a VideoPlayer, and a null controller fails
 * instanceof and yields null.
 */
package com.ss.android.essay.base.video;

import android.content.Context;

/** Finds the video player of a screen. */
public class VideoPlayerProvider {
    /** The player of the screen the context belongs to, or null when it has none. */
    public static VideoPlayer get(Context context) {
        if (context instanceof VideoControllerProvider) {
            VideoController controller = ((VideoControllerProvider) context).getVideoController();
            if (controller instanceof VideoPlayer) {
                return (VideoPlayer) controller;
            }
        }
        return null;
    }
}
