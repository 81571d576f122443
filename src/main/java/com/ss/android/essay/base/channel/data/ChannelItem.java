package com.ss.android.essay.base.channel.data;

/** A channel (a category users post in and subscribe to), as the server and the channel_info table hold it. */
public class ChannelItem {
    public final int id;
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

    public ChannelItem(int id) {
        this.id = id;
    }
}
