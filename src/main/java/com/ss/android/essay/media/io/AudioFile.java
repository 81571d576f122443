/*
 * Describes one raw PCM audio file by its path, sample rate, bits per sample, channel count,
 * duration in milliseconds, frame count and volume. A new instance starts at 44100 Hz, 16-bit,
 * mono and volume 1.0. The static helpers work out duration and frame count from the file's length
 * and format, and loadCache stores only the duration. clone copies every field, and delete removes
 * the file on disk but leaves the fields as they are.
 */
package com.ss.android.essay.media.io;

import java.io.File;

public class AudioFile {
    private static final int DEFAULT_BIT_PER_SAMPLE = 16;
    private static final int DEFAULT_CHANNEL = 1;
    private static final int DEFAULT_SAMPLING = 44100; // Hz
    public static int DUE_STREAM_IDX = 1;
    public static int ORI_STREAM_IDX = 0;
    private int mBitsPerSampling;
    private int mChannel;
    private int mDuration;
    private long mFrames;
    private String mPath;
    private int mSamplingHz = DEFAULT_SAMPLING;
    private float mVolume;

    public AudioFile() {
        this.mChannel = DEFAULT_CHANNEL;
        this.mBitsPerSampling = DEFAULT_BIT_PER_SAMPLE;
        this.mVolume = 1.0f;
    }

    public static int getDefaultBitsPerSample() {
        return DEFAULT_BIT_PER_SAMPLE;
    }

    public static int getDefaultChannel() {
        return DEFAULT_CHANNEL;
    }

    public static int getDefaultSampling() {
        return DEFAULT_SAMPLING;
    }

    /**
     * Duration in ms is bytes * 8000 / (Hz * bits * channels). For example, 88200 bytes at 44100
     * Hz, 16-bit mono gives 705600000 / 705600 = 1000 ms. A missing file gives 0. The format
     * fields must be nonzero.
     */
    public static int getRawFileDuration(AudioFile af) {
        File rawFile = new File(af.getPath());
        if (rawFile.exists()) {
            return (int) ((rawFile.length() * 1000 * 8)
                    / (af.getSamplingHz() * af.getBitsPerSampling() * af.getChannel()));
        }
        return 0;
    }

    /**
     * A frame is one sample for every channel, so its size is channels * (bits / 8) bytes. 88200
     * bytes of 16-bit mono give 44100 frames, and any trailing partial frame is dropped.
     */
    public static long getRawFileFrames(AudioFile af) {
        File rawFile = new File(af.getPath());
        if (rawFile.exists()) {
            int framesize = af.getChannel() * (af.getBitsPerSampling() / 8);
            return (int) (rawFile.length() / framesize);
        }
        return 0;
    }

    /**
     * Resets only the cached duration and frames, keeping the path and format so that loadCache
     * can fill them again.
     */
    public void clear() {
        this.mDuration = 0;
        this.mFrames = 0;
    }

    @Override
    public AudioFile clone() {
        AudioFile clone = new AudioFile();
        clone.mPath = this.mPath;
        clone.mBitsPerSampling = this.mBitsPerSampling;
        clone.mChannel = this.mChannel;
        clone.mDuration = this.mDuration;
        clone.mSamplingHz = this.mSamplingHz;
        clone.mFrames = this.mFrames;
        clone.mVolume = this.mVolume;
        return clone;
    }

    /**
     * Does nothing when no path is set or the file is absent. The result of File.delete is not
     * checked.
     */
    public void delete() {
        if (this.mPath != null) {
            File f = new File(this.mPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public int getBitsPerSampling() {
        return this.mBitsPerSampling;
    }

    public int getChannel() {
        return this.mChannel;
    }

    public int getDuration() {
        return this.mDuration;
    }

    public long getFrames() {
        return this.mFrames;
    }

    public String getPath() {
        return this.mPath;
    }

    public int getSamplingHz() {
        return this.mSamplingHz;
    }

    public float getVolume() {
        return this.mVolume;
    }

    /**
     * Only the duration is refreshed here, and mFrames keeps whatever setFrames or clear last left
     * in it.
     */
    public void loadCache() {
        this.mDuration = getRawFileDuration(this);
    }

    public void setBitsPerSampling(int bitsPerSample) {
        this.mBitsPerSampling = bitsPerSample;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setFrames(long frames) {
        this.mFrames = frames;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setSampling(int sampling) {
        this.mSamplingHz = sampling;
    }

    public void setVolume(float volume) {
        this.mVolume = volume;
    }
}
