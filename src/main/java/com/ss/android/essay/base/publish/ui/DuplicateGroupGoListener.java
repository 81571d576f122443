/*
 * Dialog handler holding the id of the matching post the server reported; that id is used to open
 * the post in CommentActivity.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.ss.android.sdk.activity.CommentActivity;

/** The same post is there already: opens it (its comment page) and leaves the publish screen. */
class DuplicateGroupGoListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;
    private final long groupId;

    DuplicateGroupGoListener(UgcPublishEssayActivity activity, long groupId) {
        this.activity = activity;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("intent_fake_groupid", groupId);
        // The existing post is passed as intent_fake_groupid with item type 4, and the publish
        // screen finishes right after starting it.
        intent.putExtra("intent_fake_itemtype", 4);
        activity.startActivity(intent);
        activity.finish();
    }
}
