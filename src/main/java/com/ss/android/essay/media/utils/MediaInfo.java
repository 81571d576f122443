/*
 * Holds fixed size and duration values. MediaUtil fills them from metadata and uses 0 for any key
 * that is missing or not a number, so 0 means unknown.
 */
package com.ss.android.essay.media.utils;

/** Size and duration of a media file as probed by MediaUtil. */
public class MediaInfo {
    private int width;
    private int height;
    private int duration;

    public MediaInfo(int width, int height, int duration) {
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }
}
