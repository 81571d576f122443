/*
 * A video draft holding at most one media item, which may be null. It always reports itself as
 * video, so upload and validation treat that item as the video.
 */
package com.ss.android.essay.lib.publish.model;

import java.util.ArrayList;
import java.util.List;

/** A post with at most one video (and its cover time). */
public class EssayDraft extends PublishDraft {
    private final MediaItem media;

    public EssayDraft(MediaItem media) {
        this.media = media;
    }

    public MediaItem getMedia() {
        return media;
    }

    @Override
    public List<MediaItem> getMediaItems() {
        // Builds a fresh list on each call: empty when media is null, otherwise just that one
        // item.
        List<MediaItem> list = new ArrayList<>();
        if (media != null) {
            list.add(media);
        }
        return list;
    }

    @Override
    public boolean isVideo() {
        return true;
    }
}
