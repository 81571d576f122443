/*
 * A SwipeRefreshLayout with the two constructors needed to create it from code and from XML, plus
 * a RefreshListener interface for callers that want to hear a pull.
 */
package com.ss.android.ugc.live.core.ui.feed.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** A pull-to-refresh layout over a list that may show a banner on top; a RefreshListener hears the pull. */
public class BannerSwipeRefreshLayout extends SwipeRefreshLayout {

    /** Hears a pull to refresh. */
    public interface RefreshListener {
        void onRefresh();
    }

    public BannerSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BannerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
