/*
 * Links an adapter to its list view and its impression record. startRecording turns the record on
 * and at once records every visible row whose tag is a DetailItemHolder. shouldRecordItem and
 * recordItem let subclasses record rows as they bind them. bindListView must be called before
 * startRecording for the visible rows to count; without it, only rows bound later are recorded.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * A list adapter that records which rows the user saw while the list is in front: rows bound while
 * recording, and the rows on screen when recording starts.
 */
public abstract class ListAdapterBase<T extends AbsListView> extends BaseAdapter
        implements AbsListView.RecyclerListener {
    /**
     * The subclass must set this; while it is false, shouldRecordItem refuses every row.
     */
    protected boolean resumed;
    protected FeedActionHandler actionHandler;
    private T listView;

    public void bindListView(T listView) {
        this.listView = listView;
    }

    public abstract FeedActionHandler getDataProvider();

    protected void startRecording() {
        FeedActionHandler handler = getDataProvider();
        if (handler == null) {
            return;
        }
        handler.start();
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                Object tag = listView.getChildAt(i).getTag();
                if (tag instanceof DetailItemHolder) {
                    recordItem((DetailItemHolder) tag);
                }
            }
        }
    }

    protected void stopRecording() {
        if (actionHandler != null) {
            actionHandler.stop();
        }
    }

    protected boolean shouldRecordItem(int position, DetailItemHolder holder) {
        FeedActionHandler handler = getDataProvider();
        // Rows with no key and rows already in the record are skipped, so each item is recorded
        // once per record.
        return resumed && handler != null && holder.key != null && !handler.isShown(holder.keyType, holder.key);
    }

    protected void recordItem(DetailItemHolder holder) {
        FeedActionHandler handler = getDataProvider();
        if (handler != null) {
            handler.record(holder.keyType, holder.key);
        }
    }

    /**
     * A row leaving the screen changes no record: a row counts as seen once it was bound.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
    }
}
