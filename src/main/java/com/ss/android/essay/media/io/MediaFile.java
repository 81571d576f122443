/*
 * Bundles one recording session: the raw video file, the raw audio file, an optional dub audio
 * file, an EditFile, a VideoMuxer, output and cover paths, and a start and end time. Two
 * disk-space checks read free bytes on external storage. calculateMaxDuration caps how long a
 * recording may be, and isEnoughFree compares the planned range with the space left. The duration
 * getters fall back from audio to the time range and then to video. clear deletes the files before
 * resetting cached counts. clone copies the VideoFile and AudioFile but shares the EditFile and
 * the VideoMuxer with the original.
 */
package com.ss.android.essay.media.io;

import android.os.Environment;
import android.os.StatFs;
import android.view.SurfaceView;

import com.ss.android.essay.media.FrameBlock;
import com.ss.android.essay.media.utils.ImageUtil;
import com.ss.android.essay.media.utils.VideoMuxer;

import java.io.File;

public class MediaFile {
    public static final int DECODE_NORMAL_MODEL = 0;
    public static final int DECODE_PREV_MODEL = 1;
    public static final int DECODE_RANGE_MODEL = 2;
    private AudioFile mAf;
    private String mCoverPath;
    private int mCoverTime = 1000;
    private AudioFile mDf = null;
    private int mEndTime;
    private boolean mHasOriginal = true;
    private int mMaxDuration;
    private EditFile mEditFile;
    private int mModel;
    private String mPath;
    private FrameBlock[] mPrevFrames = null;
    private String mPubPath;
    private int mStartTime;
    private SurfaceView mSurfaceView;
    private VideoFile mVf;
    private VideoMuxer mVideoMuxer;

    /**
     * Free bytes are the available blocks times the block size. Both are widened to long before
     * multiplying so the product does not wrap at int range.
     */
    private static long getFreeDisk() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
    }

    /**
     * The cost of one second is taken as one frame of w * h * 3 / 2 bytes plus one second of raw
     * audio. For example, 480x480 with 44100 Hz 16-bit mono costs 345600 + 88200 = 433800 bytes,
     * so 4338000 free bytes give 10000 ms. Results under 4000 ms become 0, and results over 10000
     * ms are capped at 10000. Both mVf and mAf must be set.
     */
    public void calculateMaxDuration() {
        // Milliseconds of raw video and audio that fit on the free disk space
        long fitMs = (getFreeDisk() * 1000) / ((long) ((((this.mVf.getWidth() * this.mVf.getHeight()) * 3) / 2) + ((this.mAf.getBitsPerSampling() / 8) * this.mAf.getChannel() * this.mAf.getSamplingHz())));
        if (fitMs < 4000) {
            this.mMaxDuration = 0;
        } else if (fitMs > 10000) {
            this.mMaxDuration = 10000;
        } else {
            this.mMaxDuration = (int) fitMs;
        }
    }

    /**
     * The files are deleted first and the cached counts are reset afterwards. The dub file is
     * reset only when there is no EditFile.
     */
    public void clear() {
        delete();
        if (this.mVf != null) {
            this.mVf.clear();
        }
        if (this.mAf != null) {
            this.mAf.clear();
        }
        if (this.mEditFile != null) {
            this.mEditFile.clear();
        } else if (this.mDf != null) {
            this.mDf.clear();
        }
    }

    /**
     * The dub file, the preview frames and the SurfaceView are not carried over. Deleting through
     * either copy closes the shared muxer and removes the same files.
     */
    @Override
    public MediaFile clone() {
        MediaFile clone = new MediaFile();
        clone.mPath = this.mPath;
        clone.mPubPath = this.mPubPath;
        clone.mCoverPath = this.mCoverPath;
        clone.mMaxDuration = this.mMaxDuration;
        clone.mEndTime = this.mEndTime;
        clone.mStartTime = this.mStartTime;
        clone.mModel = this.mModel;
        clone.mHasOriginal = this.mHasOriginal;
        clone.mCoverTime = this.mCoverTime;
        clone.mVideoMuxer = this.mVideoMuxer;
        if (this.mVf != null) {
            clone.mVf = this.mVf.clone();
        }
        if (this.mAf != null) {
            clone.mAf = this.mAf.clone();
        }
        if (this.mEditFile != null) {
            clone.mEditFile = this.mEditFile;
        }
        return clone;
    }

    public void delete() {
        if (this.mPath != null) {
            File f = new File(this.mPath);
            if (f.exists()) {
                f.delete();
            }
        }
        if (this.mVf != null) {
            this.mVf.delete();
        }
        if (this.mAf != null) {
            this.mAf.delete();
        }
        // Clearing the field keeps a second delete from closing the muxer again.
        if (this.mVideoMuxer != null) {
            this.mVideoMuxer.close();
            this.mVideoMuxer = null;
        }
        if (this.mDf != null) {
            this.mDf.delete();
        }
    }

    public AudioFile getAudioFile() {
        return this.mAf;
    }

    public String getCoverPath() {
        return this.mCoverPath;
    }

    public int getCoverTime() {
        return this.mCoverTime;
    }

    public AudioFile getDubFile() {
        return this.mDf;
    }

    /**
     * Takes the audio duration when it is positive, then endTime - startTime when positive, then
     * the video duration when positive, and otherwise 0.
     */
    public int getDuration() {
        if (this.mAf != null && this.mAf.getDuration() > 0) {
            return this.mAf.getDuration();
        }
        if (this.mEndTime - this.mStartTime > 0) {
            return this.mEndTime - this.mStartTime;
        }
        if (this.mVf != null && this.mVf.getDuration() > 0) {
            return this.mVf.getDuration();
        }
        return 0;
    }

    public EditFile getEditFile() {
        return this.mEditFile;
    }

    public int getEndTime() {
        return this.mEndTime;
    }

    /**
     * Deleted frames are subtracted only while a muxer is set, and in that case an EditFile must
     * be present too. mVf must always be set.
     */
    public long getFinalFrames() {
        if (this.mVideoMuxer != null) {
            return this.mVf.getFrames() - this.mEditFile.getVideoDeletedFrames();
        }
        return this.mVf.getFrames();
    }

    public int getMaxDuration() {
        return this.mMaxDuration;
    }

    public int getModel() {
        return this.mModel;
    }

    /**
     * Prefers the end time that EditFile.getAudioEndPosition computed, when it is nonzero.
     * Otherwise it falls back to the audio duration, and to the video duration only when there is
     * no AudioFile.
     */
    public int getModifyDuration() {
        if (this.mEditFile != null && this.mEditFile.getEndTime() != 0) {
            return this.mEditFile.getEndTime();
        }
        if (this.mAf != null) {
            return this.mAf.getDuration();
        }
        return this.mVf.getDuration();
    }

    public String getPath() {
        return this.mPath;
    }

    public FrameBlock[] getPrevFrames() {
        return this.mPrevFrames;
    }

    public String getPubPath() {
        return this.mPubPath;
    }

    public int getStartTime() {
        return this.mStartTime;
    }

    public SurfaceView getSurfaceView() {
        return this.mSurfaceView;
    }

    public VideoFile getVideoFile() {
        return this.mVf;
    }

    public VideoMuxer getVideoMuxer() {
        return this.mVideoMuxer;
    }

    /**
     * Returns -1 if there is enough free space for the recording (plus a 5 MB reserve),
     * otherwise the rounded difference between free and needed bytes (never 0).
     */
    public long isEnoughFree() {
        long available = getFreeDisk();
        // The planned recording length in milliseconds. The check returns -1 early when there is
        // no video file.
        int duration = getEndTime() - getStartTime();
        if (this.mVf == null) {
            return -1;
        }
        float rate = this.mVf.getRate();
        if (0.0f == rate) {
            // A rate of 0 means none was set, so 12 frames per second is assumed.
            rate = 12.0f;
        }
        // One frame's size times the frame count. For example, 2000 ms at 15 fps gives 30 frames.
        int vsize = ImageUtil.getImageSize(this.mVf.getFmt(), this.mVf.getWidth(), this.mVf.getHeight(), 1) * ((int) ((((float) duration) * rate) / 1000.0f));
        if (this.mAf != null) {
            // Adds the raw audio bytes for the duration. For example, 2000 ms at 44100 Hz 16-bit
            // mono adds 2000 * 88200 / 1000 = 176400.
            vsize += (duration * ((this.mAf.getBitsPerSampling() / 8) * (this.mAf.getChannel() * this.mAf.getSamplingHz()))) / 1000;
        }
        if (((long) (vsize + 5242880)) < available) {
            return -1;
        }
        // Here available minus needed is zero or less, so the result is the shortfall as a
        // negative number, rounded toward zero to a multiple of 1024. A shortfall of 1500 bytes
        // gives -1024. A shortfall under 1024 rounds to 0 and so returns 1, which keeps it apart
        // from -1.
        long storage = ((available - ((long) (vsize + 5242880))) / 1024) * 1024;
        if (storage == 0) {
            return storage + 1;
        }
        return storage;
    }

    public boolean isOriginal() {
        return this.mHasOriginal;
    }

    /**
     * Both files must be set. Only the audio duration and the video frame count are read from the
     * raw file sizes.
     */
    public void loadCache() {
        this.mAf.loadCache();
        this.mVf.loadCache();
    }

    public boolean recordeAudio() {
        if (this.mAf == null) {
            return false;
        }
        return true;
    }

    public boolean recordeVideo() {
        if (this.mVf == null) {
            return false;
        }
        return true;
    }

    public void setAudioFile(AudioFile af) {
        this.mAf = af;
    }

    public void setCoverPath(String coverPath) {
        this.mCoverPath = coverPath;
    }

    public void setCoverTime(int coverTime) {
        this.mCoverTime = coverTime;
    }

    public void setDubFile(AudioFile df) {
        this.mDf = df;
    }

    /**
     * Writes only to the AudioFile, so without one this call does nothing. getDuration then uses
     * the time range or the video instead.
     */
    public void setDuration(int duration) {
        if (this.mAf != null) {
            this.mAf.setDuration(duration);
        }
    }

    public void setEditFile(EditFile ef) {
        this.mEditFile = ef;
    }

    public void setEndTime(int endTime) {
        this.mEndTime = endTime;
    }

    public void setModel(int model) {
        this.mModel = model;
    }

    public void setOriginalStatus(boolean hasOriginal) {
        this.mHasOriginal = hasOriginal;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setPrevFrames(FrameBlock[] blocks) {
        this.mPrevFrames = blocks;
    }

    public void setPubPath(String dstPath) {
        this.mPubPath = dstPath;
    }

    public void setStartTime(int startTime) {
        this.mStartTime = startTime;
    }

    public void setSurfaceView(SurfaceView mSurfaceView) {
        this.mSurfaceView = mSurfaceView;
    }

    public void setVideoFile(VideoFile vf) {
        this.mVf = vf;
    }

    public void setVideoMuxer(VideoMuxer m) {
        this.mVideoMuxer = m;
    }
}
