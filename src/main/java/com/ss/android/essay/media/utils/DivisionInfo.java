/*
 * A plain result holder filled by MediaUtil.divisionFrames; callers read its public fields
 * directly.
 */
package com.ss.android.essay.media.utils;

import com.ss.android.essay.media.FrameBlock;

/** The blocks a video is divided into, and the time in ms that one block covers. */
public class DivisionInfo {
    public FrameBlock[] mFrames;
    public int mFrameUnit;
}
