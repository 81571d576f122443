/*
 * Click handler bound to a grid cell's type and position. It finds the activity through the
 * clicked view's context, so it works only on views inside the publish screen.
 */
package com.ss.android.essay.base.publish.ui;

import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * A tap on the grid: the trailing "add" slot (type 2) opens the picker again; a thumbnail (type 1)
 * opens the picture in the editor, or plays the video in the media maker's preview.
 */
class ThumbClickListener implements View.OnClickListener {
    private final UgcPublishEssayActivity.PublishPhotoGridAdapter adapter;
    private final int type;
    private final int position;

    ThumbClickListener(UgcPublishEssayActivity.PublishPhotoGridAdapter adapter, int type, int position) {
        this.adapter = adapter;
        this.type = type;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        UgcPublishEssayActivity activity = (UgcPublishEssayActivity) v.getContext();
        // The add slot needs no position check, because it only opens the picker.
        if (type == 2) {
            activity.launchPicker();
            return;
        }
        // Both the activity's list and the adapter are checked, because the bound position may be
        // stale after a removal.
        if (position >= activity.mediaList.size() || position >= adapter.getCount()) {
            return;
        }
        String path = activity.mediaList.get(position).path;
        if (activity.isVideoMode) {
            // The video path is passed both as a string and as a file Uri.
            activity.openMediaMaker(path, Uri.fromFile(new File(path)), 1);
        } else {
            activity.openImageEditor(path);
        }
    }
}
