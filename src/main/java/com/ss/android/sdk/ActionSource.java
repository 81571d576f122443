/*
 * Base data of an item that user actions refer to: type, group id, comment count and the comment
 * ban flag.
 */
package com.ss.android.sdk;

/**
 * An item that user actions (comments, digg, bury, share) are about: its group id and type, its
 * comment count and whether commenting on it is banned.
 */
public class ActionSource {
    public ItemType itemType;
    public long groupId;
    public int commentCount;
    public boolean banComment;

    /**
     * The id of the concern (topic) the item is shown under; 0 when it belongs to none.
     */
    public long getConcernId() {
        // Returns 0 unless a subclass overrides it.
        return 0L;
    }
}
