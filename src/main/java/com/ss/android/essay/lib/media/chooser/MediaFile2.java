/*
 * Holds one picked or made media file's paths and kind; every field except state is fixed at
 * construction.
 */
package com.ss.android.essay.lib.media.chooser;

/** A picked media file: its path, thumbnail, the file it was made from (if any) and kind (0 image, 1 video). */
public class MediaFile2 {
    private final String path;
    private final String thumbPath;
    private final String originalPath;
    private final int type;
    /** What was done to the file last: 1 an image processed, 4 a video processed (MediaSelectionManager.setFileState). */
    int state;

    /**
     * MediaSelectionManager builds entries with the path as thumbnail and no original path.
     * processMedia uses dst for both paths and src as the original.
     */
    public MediaFile2(String path, String thumbPath, String originalPath, int type) {
        this.path = path;
        this.thumbPath = thumbPath;
        this.originalPath = originalPath;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public int getType() {
        return type;
    }
}
