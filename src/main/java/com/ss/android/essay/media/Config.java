/*
 * Holds the maker's constants and its mutable statics; the mutable ones are shared by every class
 * that reads them.
 */
package com.ss.android.essay.media;

/**
 * Settings of the video maker: frame strip cell sizes, duration limits, and the screen size that
 * MediaMakerActivity stores when it starts.
 */
public class Config {
    public static boolean DEBUG = false;

    /** Width in pixels of one cell of the cut strip. */
    public static final int FRAME_WIDTH = 80;
    /** Cells visible at once under the cut section bar. */
    public static final int VISIBLE_FRAMES = 7;
    /** Width of the decoded preview and of the cut output. */
    public static final int PREVIEW_WIDTH = 480;
    /** Width of the recorded and edited video. */
    public static final int videoWidth = 480;
    /** Longest and shortest range that can be cut, in ms. */
    public static final int MAX_DURATION = 60000;
    public static final int MIN_DURATION = 4000;
    /** Time covered by one cell of the cut strip, in ms. */
    public static final int DIVISION_UNIT = 1000;

    public static int unitCount = 8;
    public static int unitWidth;
    /**
     * These read 0 until the screen size is stored.
     */
    public static int screenWidth;
    public static int screenHeight;

    /** How MediaUtil.divisionFrames splits a video: one block per time unit, or per frame. */
    public enum DivisiType {
        SECOND_NB, FRAME_NB
    }
}
