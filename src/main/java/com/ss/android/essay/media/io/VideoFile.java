/*
 * Describes one raw video frame file by its path, width, height, pixel format code from ImageUtil,
 * frame rate, rotation, frame count and duration in milliseconds. getRawFileFrames divides the
 * file length by the size of one frame from ImageUtil.getImageSize, and loadCache stores that
 * result. chooseVideoRate picks a rate from the pixel count and the duration. swapFrameSize
 * exchanges width and height.
 */
package com.ss.android.essay.media.io;

import com.ss.android.essay.media.utils.ImageUtil;

import java.io.File;

public class VideoFile {
    private int mDuration;
    private int mFmt = ImageUtil.getFmt(0);
    private long mFrames;
    private int mHeight;
    private String mPath;
    private float mRate;
    private int mRotate = 0;
    private int mWidth;

    public VideoFile() {
        this.mFrames = 0;
        this.mDuration = 0;
    }

    /**
     * Returns 0 for a missing file, and any trailing partial frame is dropped by the integer
     * division. The frame size must be nonzero.
     */
    public static int getRawFileFrames(VideoFile vf) {
        File rawFile = new File(vf.getPath());
        if (rawFile.exists()) {
            return (int) (rawFile.length() / ((long) ImageUtil.getImageSize(vf.getFmt(), vf.getWidth(), vf.getHeight(), 1)));
        }
        return 0;
    }

    /**
     * Smaller and shorter clips get higher rates. 480x480 at 15000 ms gives 20, and 640x640 at
     * 8000 ms gives 18 because 409600 <= 518400. 480x480 at 25000 ms fails both duration limits
     * and gives 16.
     */
    public int chooseVideoRate() {
        if (this.mWidth * this.mHeight <= 480 * 480 && this.mDuration < 20000) {
            return 20;
        }
        if (this.mWidth * this.mHeight <= 720 * 720 && this.mDuration < 10000) {
            return 18;
        }
        return 16;
    }

    /**
     * Resets only the frame count; the duration and geometry are kept.
     */
    public void clear() {
        this.mFrames = 0;
    }

    @Override
    public VideoFile clone() {
        VideoFile clone = new VideoFile();
        clone.mWidth = this.mWidth;
        clone.mHeight = this.mHeight;
        clone.mPath = this.mPath;
        clone.mRate = this.mRate;
        clone.mFmt = this.mFmt;
        clone.mRotate = this.mRotate;
        clone.mFrames = this.mFrames;
        clone.mDuration = this.mDuration;
        return clone;
    }

    public void delete() {
        if (this.mPath != null) {
            File f = new File(this.mPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public int getDuration() {
        return this.mDuration;
    }

    public int getFmt() {
        return this.mFmt;
    }

    public long getFrames() {
        return this.mFrames;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public String getPath() {
        return this.mPath;
    }

    public float getRate() {
        return this.mRate;
    }

    public int getRotate() {
        return this.mRotate;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public void loadCache() {
        this.mFrames = getRawFileFrames(this);
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setFmt(int f) {
        this.mFmt = f;
    }

    public void setFrames(long frames) {
        this.mFrames = frames;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setRate(float rate) {
        this.mRate = rate;
    }

    public void setRotate(int rotate) {
        this.mRotate = rotate;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * Also changes the frame size that getRawFileFrames and the MediaFile space checks compute
     * from.
     */
    public void swapFrameSize() {
        int t = this.mWidth;
        this.mWidth = this.mHeight;
        this.mHeight = t;
    }
}
