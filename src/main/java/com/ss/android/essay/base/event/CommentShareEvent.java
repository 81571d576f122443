/*
 * Immutable pair of the essay item and the comment to share; the detail screen uses the comment's
 * group id and falls back to its own essay's.
 */
package com.ss.android.essay.base.event;

import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.sdk.model.Comment;

/** A comment of an essay is to be shared (posted on the event bus by the essay's comment list). */
public class CommentShareEvent {
    public final EssayItem item;
    public final Comment comment;

    public CommentShareEvent(EssayItem item, Comment comment) {
        this.item = item;
        this.comment = comment;
    }
}
