/*
 * Shows a RecyclerView fixed to a horizontal LinearLayoutManager and forwards its scroll events to
 * one OnItemScrollListener. The constructor sets up the layout manager and an inner scroll
 * listener. A scroll-state change passes straight on as onScrollStateChanged2, and every scroll
 * step calls onFirstItemChanged with the first visible position and the number of attached
 * children.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A horizontal strip that reports its scroll state and a change of its first visible item. */
public class GraceListView extends RecyclerView {
    public interface OnItemScrollListener {
        void onScrollStateChanged2(GraceListView view, int scrollState);

        void onFirstItemChanged(GraceListView view, int firstItem, int visibleItems);
    }

    private final LinearLayoutManager layoutManager;
    private OnItemScrollListener itemScrollListener;

    public GraceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (itemScrollListener != null) {
                    itemScrollListener.onScrollStateChanged2(GraceListView.this, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll step even when the first item stays the same, so the
                // listener has to compare positions itself.
                if (itemScrollListener != null) {
                    // getChildCount counts the laid-out child views, including ones that are only
                    // partly visible.
                    itemScrollListener.onFirstItemChanged(GraceListView.this, getFirstVisiblePosition(),
                            layoutManager.getChildCount());
                }
            }
        });
    }

    public void setOnItemScrollListener(OnItemScrollListener listener) {
        this.itemScrollListener = listener;
    }

    public int getFirstVisiblePosition() {
        // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is laid out; that
        // case is reported as 0.
        int first = layoutManager.findFirstVisibleItemPosition();
        return first < 0 ? 0 : first;
    }
}
