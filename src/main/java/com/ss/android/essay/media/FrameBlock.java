/*
 * Holds the fixed frame range and time of one strip cell plus its changeable edit marks. isEdited
 * is true when the block is deleted or has a non-null, non-empty filter list.
 */
package com.ss.android.essay.media;

import java.util.List;

/**
 * A run of video frames (inclusive start and end) shown as one cell of a frame strip. A block can
 * be deleted or carry filters (stickers); editInfo is the time in ms of the frame shown for it.
 */
public class FrameBlock {
    private final int startFrame;
    private final int endFrame;
    private final int editInfo;
    private boolean deleted;
    private List<Object> filters;

    public FrameBlock(int startFrame, int endFrame, int editInfo) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.editInfo = editInfo;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getEditInfo() {
        return editInfo;
    }

    public boolean isEmpty() {
        // For example, start 5 and end 4 give a block with no frames.
        return endFrame < startFrame;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<Object> getFilters() {
        return filters;
    }

    public boolean isEdited() {
        return deleted || (filters != null && !filters.isEmpty());
    }
}
