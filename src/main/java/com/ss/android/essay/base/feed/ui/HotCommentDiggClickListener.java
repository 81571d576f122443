/*
 * Links one hot comment row's digg button to HotCommentLayout.diggComment. It then updates that
 * row's count text, selected state and "+1" animation, using the comment and views the listener
 * was built with.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;
import android.widget.TextView;

import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.view.ActionAnimView;

/** The digg button of a hot comment row: a digg that is taken shows the new count and a "+1". */
class HotCommentDiggClickListener implements View.OnClickListener {
    private final HotCommentLayout layout;
    private final Comment comment;
    private final TextView diggCount;
    private final ActionAnimView diggAnim;

    HotCommentDiggClickListener(HotCommentLayout layout, Comment comment, TextView diggCount, ActionAnimView diggAnim) {
        this.layout = layout;
        this.comment = comment;
        this.diggCount = diggCount;
        this.diggAnim = diggAnim;
    }

    @Override
    public void onClick(View v) {
        // Only a true result changes the row. The count shown is read back from comment.diggCount
        // after diggComment returns, so it shows whatever value the layout left in the comment.
        if (layout.diggComment(comment)) {
            diggCount.setText(String.valueOf(comment.diggCount));
            diggCount.setSelected(true);
            diggAnim.playAnimation();
        }
    }
}
