/*
 * A mutable holder. FollowFansActions and FollowFansManager write its public fields and then call
 * notifyChanged. The unread counters are private, and their setters notify no one.
 */
package com.ss.android.essay.base.followfans.data;

import com.ss.android.common.util.ListenerList;

/**
 * The user's new followers, likes and messages, shown as badges, with the unread counts of the two
 * message lists and a dot for unread private messages. Listeners hear of every change.
 */
public class FollowFansInfo {

    public interface FollowFansListener {
        void onFollowFansChanged(FollowFansInfo info);
    }

    public int followCount;
    public int likeCount;
    public int messageCount;
    /** Something is unread that has no count (private messages). */
    public boolean showDot;
    public final ListenerList<FollowFansListener> listeners = new ListenerList<>();

    private int primaryUnread;
    private int secondaryUnread;

    public void setPrimaryUnread(int count) {
        primaryUnread = count;
    }

    public void setSecondaryUnread(int count) {
        secondaryUnread = count;
    }

    /**
     * True if any source has something pending. For example, all counts 0 and no dot but
     * secondaryUnread 2 gives true.
     */
    public boolean hasUnread() {
        return showDot || primaryUnread > 0 || secondaryUnread > 0 || followCount + likeCount + messageCount > 0;
    }

    /**
     * Package-private, so only code in this package triggers listeners, after changing fields; the
     * two unread setters do not call it.
     */
    void notifyChanged() {
        for (FollowFansListener listener : listeners) {
            listener.onFollowFansChanged(this);
        }
    }
}
