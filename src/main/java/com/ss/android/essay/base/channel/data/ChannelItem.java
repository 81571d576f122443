/*
 * Mutable, serializable record of one channel whose public fields callers read and write directly.
 * The allow methods each test a single bit of rule_id. updateFields overwrites an existing
 * instance in place from another, so every holder of the old reference sees the new values.
 */
package com.ss.android.essay.base.channel.data;

import java.io.Serializable;

/** A channel (a category users post in and subscribe to), as the server and the channel_info table hold it. */
public class ChannelItem implements Serializable {
    public int id;
    public String name;
    public String event_tag;
    public String icon;
    public int rule_id;
    public int report_id;
    public String place_holder;
    public String preset_text;
    public boolean is_subscribed;
    public boolean is_discovery;
    public String intro;
    public String hot_topic;
    public int subscribe_count;
    public long subscribe_time;
    public boolean isVisible;
    public String smallIcon;
    public int today_update_count;
    public int total_essay_count;
    public boolean isRecommend;
    public boolean hasEnter;
    public int order;

    /**
     * Only the id is set here; every other field keeps its Java default (null, 0 or false) until
     * it is assigned or copied in by updateFields.
     */
    public ChannelItem(int id) {
        this.id = id;
    }

    /** rule_id bits of what the channel takes: 1 text, 2 pictures, 4 gifs, 8 videos. */
    public boolean allowImagePic() {
        // Tests the picture bit alone, so a rule_id of 10 (2 | 8) allows pictures and videos but
        // not gifs.
        return (rule_id & 2) != 0;
    }

    public boolean allowImageGif() {
        return (rule_id & 4) != 0;
    }

    public boolean allowVideo() {
        return (rule_id & 8) != 0;
    }

    /** Takes over every field of the other channel. */
    public void updateFields(ChannelItem other) {
        // The id is copied too, so afterwards the two objects match field for field; object fields
        // such as the strings are shared, not duplicated.
        id = other.id;
        name = other.name;
        event_tag = other.event_tag;
        icon = other.icon;
        rule_id = other.rule_id;
        report_id = other.report_id;
        place_holder = other.place_holder;
        preset_text = other.preset_text;
        is_subscribed = other.is_subscribed;
        is_discovery = other.is_discovery;
        intro = other.intro;
        hot_topic = other.hot_topic;
        subscribe_count = other.subscribe_count;
        subscribe_time = other.subscribe_time;
        isVisible = other.isVisible;
        smallIcon = other.smallIcon;
        today_update_count = other.today_update_count;
        total_essay_count = other.total_essay_count;
        isRecommend = other.isRecommend;
        hasEnter = other.hasEnter;
        order = other.order;
    }
}
