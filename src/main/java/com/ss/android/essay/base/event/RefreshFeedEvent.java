package com.ss.android.essay.base.event;

/** Asks the feed lists to refresh (pull to refresh without the pull). */
public class RefreshFeedEvent extends FeedEvent {
}
