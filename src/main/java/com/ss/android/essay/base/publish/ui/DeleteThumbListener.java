/*
 * Click handler bound to one grid position when the thumbnail view is made.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;

/** The delete mark of a thumbnail: takes that item off the post. */
class DeleteThumbListener implements View.OnClickListener {
    private final UgcPublishEssayActivity.PublishPhotoGridAdapter adapter;
    private final int position;

    DeleteThumbListener(UgcPublishEssayActivity.PublishPhotoGridAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The position was fixed at bind time, so after removals it may be past the end, and the
        // click is then ignored. The cast below requires the view's context to be the publish
        // activity.
        if (position < adapter.getCount()) {
            ((UgcPublishEssayActivity) v.getContext()).removeMedia(position);
        }
    }
}
