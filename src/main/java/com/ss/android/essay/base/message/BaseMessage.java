/*
 * A plain data record: its identity fields are fixed at construction, and every other field is
 * public and filled in afterwards by a parser.
 */
package com.ss.android.essay.base.message;

import org.json.JSONObject;

/**
 * A message of the user's message lists: who did what to which item, with the counts of that
 * item. The parsers (see UpdateMessage.parse) fill the fields.
 */
public class BaseMessage implements ListItem {
    /**
     * The id that ListDataManager uses to skip messages that are already in the list when pages
     * are merged.
     */
    public final String id;
    public final int updateType;
    /** The message as the server sent it. */
    public final JSONObject json;
    public long createTime;
    public long userId;
    public long groupId;
    public long targetId;
    public String updateDesc;
    public String userScreenName;
    public String avatarUrl;
    public String text;
    public String description;
    public int diggCount;
    public int buryCount;
    public int ugcCount;
    public int commentCount;
    public int point;
    public boolean userDigg;
    public boolean userBury;

    /**
     * Only id, type and the raw JSON are set here. The other fields keep the Java defaults (0,
     * false, null) until parsed.
     */
    public BaseMessage(String id, int type, JSONObject json) {
        this.id = id;
        this.updateType = type;
        this.json = json;
    }

    @Override
    public String getId() {
        return id;
    }
}
