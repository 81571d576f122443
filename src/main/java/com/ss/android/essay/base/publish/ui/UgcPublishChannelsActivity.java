package com.ss.android.essay.base.publish.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.PublishRules;
import com.ss.android.essay.base.channel.ChannelRepository;
import com.ss.android.essay.base.channel.data.ChannelItem;
import com.ss.android.sdk.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The channels a post can go to, each with what it takes. A channel whose rule does not take the
 * post's content (the rule flags given) is greyed and refuses with its rule; a tap on another one
 * returns it as the Serializable extra "channel".
 */
public class UgcPublishChannelsActivity extends BaseActivity {
    /**
     * Intent key for the rule bits that the post's content needs.
     */
    static final String EXTRA_FLAGS = "rule_flags";

    /**
     * The screen's own list of the repository's channels, indexed by position in both the adapter
     * and the click handler; only refresh changes it.
     */
    private final List<ChannelItem> channels = new ArrayList<>();
    private ChannelAdapter adapter;
    /**
     * Read once from the intent; a missing extra gives 0, which every channel takes.
     */
    private int flags;

    public static void startForResult(Activity activity, int flags, int requestCode) {
        Intent intent = new Intent(activity, UgcPublishChannelsActivity.class);
        intent.putExtra(EXTRA_FLAGS, flags);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ugc_public_channels_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flags = getIntent().getIntExtra(EXTRA_FLAGS, 0);
        titleView.setText(R.string.ugc_choose_channel);
        ListView list = (ListView) findViewById(R.id.channel_list);
        adapter = new ChannelAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the channels list as drawn, because the adapter reads that same
                // list.
                onChannelClick(channels.get(position));
            }
        });
        // Loads what the repository has, registers on the event bus, draws the list and only then
        // asks for a sync. Registering before sync means any ChannelUpdateEvent posted after that
        // point reaches onEventMainThread.
        ChannelRepository repository = ChannelRepository.getInstance(this);
        repository.load();
        EventBus.getDefault().register(this);
        refresh();
        repository.sync();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from delivering events to the destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread, so refresh can touch the adapter directly.
     */
    public void onEventMainThread(ChannelRepository.ChannelUpdateEvent event) {
        refresh();
    }

    private void refresh() {
        // The list is rebuilt from scratch each time, so dropped channels disappear and the order
        // follows the repository.
        channels.clear();
        channels.addAll(ChannelRepository.getInstance(this).getChannels());
        adapter.notifyDataSetChanged();
    }

    private boolean takes(ChannelItem channel) {
        // Every required bit must be present in rule_id. Example: flags 0b101 with rule 0b111 is
        // taken; with rule 0b100 the AND gives 0b100, not 0b101, so that channel is refused.
        return (channel.rule_id & flags) == flags;
    }

    private void onChannelClick(ChannelItem channel) {
        if (!takes(channel)) {
            // The toast joins the ugc_this_bar text with the channel's rule description; no result
            // is set and the screen stays open.
            ToastUtils.showToast(this, 0, getString(R.string.ugc_this_bar) + PublishRules.getRuleDescription(this, channel));
            return;
        }
        // Reached only for a channel whose rule covers all the flags.
        setResult(RESULT_OK, new Intent().putExtra("channel", channel));
        finish();
    }

    private class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the channel ids.
            return channels.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, and every field including alpha is set again below, so a recycled
            // row never keeps another channel's look.
            if (convertView == null) {
                convertView = LayoutInflater.from(UgcPublishChannelsActivity.this)
                        .inflate(R.layout.channel_publish_list_item, parent, false);
            }
            ChannelItem channel = channels.get(position);
            ((TextView) convertView.findViewById(R.id.channel_name)).setText(channel.name);
            ((TextView) convertView.findViewById(R.id.channel_rule))
                    .setText(PublishRules.getRuleDescription(UgcPublishChannelsActivity.this, channel));
            // Channels that don't take the flags stay tappable but are drawn at 40% opacity.
            convertView.setAlpha(takes(channel) ? 1f : 0.4f);
            return convertView;
        }
    }
}
