package com.ss.android.essay.base.pm.data;

import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.app.SessionManager;

/** One private message between the user and another user. Status 5 marks a copy sent from this device. */
public class PmMessage {
    public long id;
    public long localId;
    public int contentType;
    public String text;
    public long sendTime;
    public long modifyTime;
    public int fromType;
    public long fromId;
    public PmUser fromUser;
    public int toType;
    public long toId;
    public PmUser toUser;
    public int status;
    /** The content object as JSON; url, images and isGif are read from it. */
    public String contentJson;
    public String url;
    public ImageInfo largeImage;
    public ImageInfo thumbImage;
    public boolean isGif;

    /** The other user of the conversation: its session is keyed by that user's id. */
    public PmUser getSessionUser() {
        return fromId == SessionManager.getInstance().getUserId() ? toUser : fromUser;
    }

    public static class PmUser {
        public long userId;
        public String name;
        public String avatar;
    }
}
