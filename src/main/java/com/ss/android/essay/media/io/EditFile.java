/*
 * Tracks how a clip's video frame blocks have been edited, against its VideoFile and AudioFile.
 * setFrames stores the blocks and builds a flat int array of {state, startFrame, endFrame}
 * triples. refreshVideoEditInfo then marks each triple as deleted, normal or edited and totals the
 * deleted frames, and refreshEditInfo repeats that after the blocks change. getAudioEndPosition
 * turns the deleted frame count into removed milliseconds and bytes of raw audio and stores the
 * shortened end time that getEndTime reports. clear drops the blocks and every derived value.
 */
package com.ss.android.essay.media.io;

import com.ss.android.essay.media.FrameBlock;

import java.io.File;
import java.util.List;

public class EditFile {
    public static final int COMPLETE = 0;
    public static final int CUT_FILTER = 2;
    /**
     * These four codes are the values stored in the first slot of each triple.
     */
    public static final int FRAME_IS_BAD = 0;
    public static final int FRAME_IS_DELETED = 1;
    public static final int FRAME_IS_EDITED = 2;
    public static final int FRAME_IS_NORMAL = 3;
    public static final int RUNNING = 1;
    private AudioFile mAudioFile;
    private int mEndTime = 0;
    private int mFrameUnitTime;
    private int mVideoDeletedCount = 0;
    private VideoFile mVideoFile;
    private FrameBlock[] mVideoFrames = null;
    // One {state, startFrame, endFrame} triple per frame block
    private int[] mVideoFramesState = null;

    public EditFile(VideoFile videoFile, AudioFile audioFile) {
        this.mVideoFile = videoFile;
        this.mAudioFile = audioFile;
    }

    /**
     * Walks the blocks in step with the triples, with i advancing by 3 for each block. It relies
     * on the start and end slots already being filled, as setFrames does, and on the array holding
     * at least three ints per block. A deleted block spanning frames 10 to 19 adds 10 to the
     * count. A block with filters is marked edited, and one with a null or empty filter list is
     * marked normal.
     */
    private void refreshVideoEditInfo() {
        this.mVideoDeletedCount = 0;
        int i = 0;
        for (int m = 0, n = this.mVideoFrames.length; m < n; m++) {
            if (this.mVideoFrames[m].isDeleted()) {
                this.mVideoFramesState[i] = FRAME_IS_DELETED;
                this.mVideoDeletedCount += ((this.mVideoFramesState[i + 2]) - (this.mVideoFramesState[i + 1])) + 1;
            } else {
                List filters = this.mVideoFrames[m].getFilters();
                if (filters == null || filters.isEmpty()) {
                    this.mVideoFramesState[i] = FRAME_IS_NORMAL;
                } else {
                    this.mVideoFramesState[i] = FRAME_IS_EDITED;
                }
            }
            i += 3;
        }
    }

    public void clear() {
        this.mVideoFrames = null;
        this.mVideoFramesState = null;
        this.mVideoDeletedCount = 0;
        this.mEndTime = 0;
    }

    /**
     * Checks the blocks directly rather than the state array; the array only has to be non-null.
     * It returns true when any block whose inclusive range holds idx has at least one filter.
     */
    public boolean frameEdited(int idx) {
        if (this.mVideoFrames == null || this.mVideoFramesState == null) {
            return false;
        }
        for (FrameBlock o : this.mVideoFrames) {
            if (idx >= o.getStartFrame() && idx <= o.getEndFrame()
                    && o.getFilters() != null && o.getFilters().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the byte length of the raw audio left once the audio behind deleted frames is
     * removed. It gives 0 when there is no audio path, no blocks or no file on disk. The deleted
     * share of the audio is assumed to match the deleted share of the video frames, so the
     * VideoFile must report a nonzero frame count.
     */
    public int getAudioEndPosition() {
        if (this.mAudioFile == null || this.mAudioFile.getPath() == null || this.mVideoFrames == null) {
            return 0;
        }
        int sum = 0;
        for (FrameBlock o : this.mVideoFrames) {
            if (o.isDeleted()) {
                sum += o.getEndFrame() - o.getStartFrame() + 1;
            }
        }
        // For example, 10000 ms of audio, 300 frames and 30 deleted give deletedMs = 1000.
        float deletedMs = (((float) this.mAudioFile.getDuration()) * ((float) sum)) / ((float) this.mVideoFile.getFrames());
        // Bytes for deletedMs times 1000; bits / 8 is integer division. With 44100 Hz 16-bit mono,
        // 1000 ms gives 88200 bytes after the /1000 below.
        float deletedBytesX1000 = ((((float) this.mAudioFile.getSamplingHz()) * deletedMs) * ((float) (this.mAudioFile.getBitsPerSampling() / 8))) * ((float) this.mAudioFile.getChannel());
        File rawAudio = new File(this.mAudioFile.getPath());
        if (!rawAudio.exists()) {
            return 0;
        }
        long rawLength = rawAudio.length();
        // mEndTime is set here as a side effect, so getEndTime stays 0 until this method has run.
        // With the example above it becomes 10000 - 1000 = 9000 ms.
        this.mEndTime = (int) (((float) this.mAudioFile.getDuration()) - deletedMs);
        // Continuing the example, 88200000 / 1000 = 88200 bytes are taken off the file length.
        return (int) (((float) rawLength) - (deletedBytesX1000 / 1000.0f));
    }

    public FrameBlock[] getEditInfo() {
        return this.mVideoFrames;
    }

    public int getEndTime() {
        return this.mEndTime;
    }

    /**
     * Returns the start frame of the first block that is not deleted. It returns 0 both when no
     * such block exists and when that block starts at frame 0.
     */
    public int getFirstFrameId() {
        if (this.mVideoFrames != null) {
            for (int i = 0, m = this.mVideoFrames.length; i < m; i++) {
                if (!this.mVideoFrames[i].isDeleted()) {
                    return this.mVideoFrames[i].getStartFrame();
                }
            }
        }
        return 0;
    }

    public int getFrameUnitTime() {
        return this.mFrameUnitTime;
    }

    public int[] getFramesState() {
        return this.mVideoFramesState;
    }

    public int getVideoDeletedFrames() {
        return this.mVideoDeletedCount;
    }

    /**
     * Reads the states as they stood at the last refresh. By contrast, hasEditedInfo asks each
     * block through isEdited.
     */
    public boolean hasEditFrame() {
        if (this.mVideoFrames == null || this.mVideoFramesState == null) {
            return false;
        }
        for (int i = 0, n = this.mVideoFramesState.length; i < n; i += 3) {
            if (this.mVideoFramesState[i] == FRAME_IS_EDITED) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEditedInfo() {
        if (this.mVideoFrames == null) {
            return false;
        }
        for (FrameBlock o : this.mVideoFrames) {
            if (o.isEdited()) {
                return true;
            }
        }
        return false;
    }

    public void refreshEditInfo() {
        if (this.mVideoFrames == null) {
            return;
        }
        refreshVideoEditInfo();
    }

    public void setFrameUnitTime(int frameTime) {
        this.mFrameUnitTime = frameTime;
    }

    /**
     * The state array is reused when it already has three slots per block, and each triple is
     * reset to normal before the refresh. A null array of blocks leaves the old state array and
     * counts in place.
     */
    public void setFrames(FrameBlock[] frames) {
        this.mVideoFrames = frames;
        if (this.mVideoFrames != null) {
            int n = this.mVideoFrames.length;
            if (this.mVideoFramesState == null || this.mVideoFramesState.length != n * 3) {
                this.mVideoFramesState = new int[(n * 3)];
            }
            int slot = 0;
            int[] states = this.mVideoFramesState;
            // Copies each block's inclusive start and end frames, then sets the states from the
            // blocks.
            for (int m = 0; m < n; m++) {
                states[slot] = FRAME_IS_NORMAL;
                states[slot + 1] = this.mVideoFrames[m].getStartFrame();
                states[slot + 2] = this.mVideoFrames[m].getEndFrame();
                slot += 3;
            }
            refreshVideoEditInfo();
        }
    }

    /**
     * Replaces the state array without refreshing it. For a later refresh to work, it needs three
     * ints per block with the start and end slots filled.
     */
    public void setVideoEditInfos(int[] infos) {
        this.mVideoFramesState = infos;
    }
}
