/*
 * Shows the recommended users of a FeedPoll as rows separated by 1px dividers. Rows are inflated
 * once, cached by position in itemViews, and rebound through the RecommendUserViewHolder stored as
 * each view's tag. The values from setSourceInfo reach only holders created after the call, so it
 * must be called before rows are first inflated. releaseItems lets every cached holder that is a
 * ReleasableHolder release itself.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.feed.adapter.multipart.RecommendUserViewHolder;
import com.ss.android.essay.base.feed.adapter.multipart.ReleasableHolder;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.feed.data.RecommendUser;

import java.util.ArrayList;
import java.util.List;

public class RecommendUsersLayout extends LinearLayout {

    /**
     * Grows only, so it can hold rows that are no longer attached after a shorter list.
     */
    private List<View> itemViews;
    private int sourceType;
    private int sourceId;
    private String source;
    private Context context;

    public RecommendUsersLayout(Context context) {
        super(context);
        init(context);
    }

    public RecommendUsersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        this.context = ctx;
        this.itemViews = new ArrayList();
    }

    /**
     * Covers every cached row, not just those currently shown.
     */
    public void releaseItems() {
        for (View item : this.itemViews) {
            if (item == null)
                continue;
            Object tag = item.getTag();
            if (tag instanceof ReleasableHolder) {
                ((ReleasableHolder) tag).release();
            }
        }
    }

    /**
     * Read only when a new holder is created; existing holders keep the values they were built
     * with.
     */
    public void setSourceInfo(String source, int sourceId, int sourceType) {
        this.source = source;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
    }

    /**
     * A non-FeedPoll essay, or a null or empty user list, returns before removeAllViews, so the
     * rows already shown stay as they are.
     */
    public void setRecommendItems(Essay essay) {
        if (!(essay instanceof FeedPoll)) {
            return;
        }

        List<RecommendUser> userList = ((FeedPoll) essay).recommendUsers;
        if (userList == null || userList.isEmpty())
            return;

        // Detaches the cached rows, so the loop below can add them again.
        removeAllViews();

        int size = userList.size();
        for (int i = 0; i < size; i++) {
            RecommendUser item = userList.get(i);
            if (item == null)
                continue;

            View view;
            RecommendUserViewHolder holder;
            if (i < this.itemViews.size()) {
                view = this.itemViews.get(i);
                holder = (RecommendUserViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.recommend_user_item, this, false);
                holder = new RecommendUserViewHolder(this.context, view, this.source, this.sourceId,
                        this.sourceType, AppData.getDimColorFilter());
                view.setTag(holder);
                this.itemViews.add(view);
            }

            if (holder != null) {
                holder.bind(item);
            }
            addView(view);
            // Dividers go between rows only; for example, three users get dividers after indexes 0
            // and 1.
            if (i != size - 1) {
                View lineView = new View(this.context);
                lineView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 1));
                int color = AppData.getInstance().isNightMode() ? context.getResources().getColor(R.color.s11_night)
                        : context.getResources().getColor(R.color.s11);
                lineView.setBackgroundColor(color);
                addView(lineView);
            }
        }
    }

}
