/*
 * Comment screen subclass that fixes the mode to NORMAL before any lifecycle method runs, and
 * offers open to start it. open stores the item in the session and passes its group id and item
 * type value as extras.
 */
package com.ss.android.essay.base.detail.ui;

import android.content.Context;
import android.content.Intent;

import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.app.SessionManager;

/**
 * The essay app's comment screen: an item's comments in one list, hot or recent first as the title
 * bar's toggle picks (the single-list mode of the comment screen).
 */
public class EssayCommentActivity extends CommentActivity {
    {
        // The instance initializer runs during construction, before onCreate, so the parent sees
        // NORMAL from the start.
        mode = CommentMode.NORMAL;
    }

    /** Opens the comments of the item: the session holds it for the screen, the extras name it. */
    public static void open(Context context, ActionSource item) {
        SessionManager.getInstance().setActionSource(item);
        Intent intent = new Intent(context, EssayCommentActivity.class);
        intent.putExtra("intent_fake_groupid", item.groupId);
        intent.putExtra("intent_fake_itemtype", item.itemType.getValue());
        context.startActivity(intent);
    }
}
