/*
 * Immutable settings for one feed category: all six fields are final and set only by the
 * constructor, so a category never changes after it is built and can be shared by every list.
 */
package com.ss.android.essay.base.channel.data;

/** A feed category: its kind, name, list id, data URL, stats event and refresh interval. */
public class ChannelCategory {
    public final int type;
    public final String name;
    public final int listId;
    public final String url;
    public final String umengEvent;
    public final long refreshInterval;

    public ChannelCategory(int type, String name, int listId, String url, String umengEvent, long refreshInterval) {
        this.type = type;
        this.name = name;
        this.listId = listId;
        this.url = url;
        this.umengEvent = umengEvent;
        this.refreshInterval = refreshInterval;
    }
}
