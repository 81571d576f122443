package com.ss.android.essay.base.feed.data;

/** Where a feed list was left: the index of the item at the top. */
public class ListPosition {
    public int position;
}
