/*
 * A mutable pair of a file path and its thumbnail path, both held as public fields.
 */
package com.ss.android.essay.lib.publish.model;

/** One picture or video of a post: the file and the thumbnail shown for it. */
public class MediaItem {
    public String path;
    public String thumbPath;

    public MediaItem(String path, String thumbPath) {
        this.path = path;
        this.thumbPath = thumbPath;
    }
}
