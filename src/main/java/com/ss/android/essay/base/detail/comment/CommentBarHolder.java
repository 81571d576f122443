/*
 * Holds the three text views of the essay header row and fills them from an AdEssay. bindEssay
 * writes the author, the text and a single line combining the digg, bury and comment counts, and
 * setBarVisible hides or shows that line. After destroy, isDestroyed reports true and the essay
 * reference is cleared, but the views keep their last text.
 */
package com.ss.android.essay.base.detail.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.feed.data.AdEssay;

/**
 * The essay header row of the detail comment list: the author, the text and the bar with the essay's
 * counts. Once destroyed, the list makes a new one.
 */
public class CommentBarHolder {
    private final Context context;
    private final TextView userView;
    private final TextView contentView;
    private final TextView barView;
    private AdEssay essay;
    private boolean destroyed;

    public CommentBarHolder(Context context, View view, CommentAdapter adapter) {
        this.context = context;
        userView = (TextView) view.findViewById(R.id.essay_detail_user);
        contentView = (TextView) view.findViewById(R.id.essay_detail_content);
        barView = (TextView) view.findViewById(R.id.essay_detail_bar);
    }

    /**
     * Inflated without attaching to the parent; the result is what the constructor expects to
     * search for its views.
     */
    public static View createView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.essay_detail_header, parent, false);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        essay = null;
    }

    public void setEssay(AdEssay essay) {
        this.essay = essay;
    }

    public void setBarVisible(boolean visible) {
        barView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void bindEssay(AdEssay essay) {
        // A null essay leaves both the views and the stored essay as they were.
        if (essay == null) {
            return;
        }
        this.essay = essay;
        userView.setText(essay.userName);
        contentView.setText(essay.content);
        // Each count is formatted by its own string resource, and the three are joined by two
        // spaces into one text.
        barView.setText(context.getString(R.string.feed_digg_count, essay.diggCount) + "  "
                + context.getString(R.string.feed_bury_count, essay.buryCount) + "  "
                + context.getString(R.string.feed_comment_count, essay.commentCount));
    }
}
