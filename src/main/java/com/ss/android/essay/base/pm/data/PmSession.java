package com.ss.android.essay.base.pm.data;

/** A conversation with one user: its last message, when it came and how many are unread. */
public class PmSession {
    private final long sessionId;
    private String content;
    private long time;
    private String userName;
    private String userAvatar;
    private int newMsgCount;

    public PmSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }
}
