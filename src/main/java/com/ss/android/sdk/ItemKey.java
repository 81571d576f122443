/*
 * Wraps a group id as the immutable key used to find an item.
 */
package com.ss.android.sdk;

/**
 * Looks up an item by its group id (BaseAppData.getActionSource).
 */
public class ItemKey {
    public final long groupId;

    public ItemKey(long groupId) {
        this.groupId = groupId;
    }
}
