/*
 * Immutable notice pairing a category id with whether that category's list is now refreshing.
 */
package com.ss.android.essay.base.event;

/** A category list started or stopped refreshing. */
public class RefreshStateEvent {
    public final boolean refreshing;
    public final int categoryId;

    public RefreshStateEvent(boolean refreshing, int categoryId) {
        this.refreshing = refreshing;
        this.categoryId = categoryId;
    }
}
