/*
 * A read-only view of the current playback plus play, implemented by PlayVideoController alongside
 * VideoController.
 */
package com.ss.android.essay.base.video;

/** What a video player is playing. */
public interface VideoPlayer {
    /** The item whose video is playing or paused, null when none. */
    Object getPlayingItem();

    boolean isPlaying();

    /** The position in the video, in ms. */
    int getPlayPosition();

    /** Plays the video at url, the item's (the one getPlayingItem then gives). */
    void play(Object item, String url);
}
