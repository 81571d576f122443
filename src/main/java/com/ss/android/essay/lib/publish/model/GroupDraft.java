/*
 * A picture draft that copies the given items when it is built; a null list gives a draft with no
 * pictures.
 */
package com.ss.android.essay.lib.publish.model;

import java.util.ArrayList;
import java.util.List;

/** A post of text with any number of pictures. */
public class GroupDraft extends PublishDraft {
    private final List<MediaItem> mediaList = new ArrayList<>();

    public GroupDraft(List<MediaItem> media) {
        if (media != null) {
            mediaList.addAll(media);
        }
    }

    public List<MediaItem> getMediaList() {
        // Returns the live list, so callers can add or remove pictures. getMediaItems hands out a
        // copy instead.
        return mediaList;
    }

    @Override
    public List<MediaItem> getMediaItems() {
        return new ArrayList<>(mediaList);
    }

    @Override
    public boolean isVideo() {
        return false;
    }
}
