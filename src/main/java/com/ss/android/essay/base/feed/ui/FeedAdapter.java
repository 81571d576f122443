/*
 * The base adapter for a feed list, holding a private snapshot of its items. setItems replaces the
 * snapshot and notifies, and the position methods read it. The visibility hooks either release the
 * holders of on-screen rows or rebind those rows. Subclasses supply getView.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ss.android.essay.base.feed.adapter.multipart.ReleasableHolder;
import com.ss.android.essay.base.feed.data.EssayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of a feed list: holds its own copy of the list's items (taken by setItems), finds items
 * by position and rebinds the rows on screen. A row view keeps its holder in its tag.
 */
public abstract class FeedAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * A copy, so edits to the fragment's own list show only after the next setItems.
     */
    protected final List<EssayItem> items = new ArrayList<>();

    protected FeedAdapter(Context context) {
        this.context = context;
    }

    /** Takes a copy of the list's items and redraws. */
    public void setItems(List<EssayItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EssayItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever items move.
        return position;
    }

    /** How many items the adapter holds. */
    public int getDataCount() {
        return items.size();
    }

    /** The adapter position of the item, -1 when it holds no such item. */
    public int getItemPosition(EssayItem item) {
        // Found through indexOf, which uses equals. The first match wins, and an item not in the
        // snapshot gives -1.
        return items.indexOf(item);
    }

    /** The item of the first row on screen (headers skipped), or null. */
    public EssayItem getFirstVisibleItem(ListView listView) {
        if (listView == null) {
            return null;
        }
        // Header rows come first. With one header and row 0 first on screen this gives -1, which
        // is clamped to the first item.
        int position = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        if (position < 0) {
            position = 0;
        }
        return position < items.size() ? items.get(position) : null;
    }

    /** Binds the rows on screen again, e.g. after counts changed. */
    public void refreshVisibleItems(ListView listView) {
        // Only notifies this adapter, which makes the list rebind the rows it shows. If the list
        // has no adapter, nothing happens.
        if (listView != null && listView.getAdapter() != null) {
            notifyDataSetChanged();
        }
    }

    /** The list went off screen: the rows on screen let go of what they hold (images, users). */
    public void onListHidden(ListView listView) {
        if (listView == null) {
            return;
        }
        // Visits only rows attached as children. Views the list has already recycled off screen
        // are not released.
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object holder = listView.getChildAt(i).getTag();
            if (holder instanceof ReleasableHolder) {
                ((ReleasableHolder) holder).release();
            }
        }
    }

    /** The list came back on screen: its rows are bound again. */
    public void onListShown(ListView listView) {
        refreshVisibleItems(listView);
    }
}
