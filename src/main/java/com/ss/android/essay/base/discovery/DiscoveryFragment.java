/*
 * Lists discovery channels from ChannelRepository. Each onResume registers on the event bus, asks
 * the repository to load and sync, and shows the current channels at once; onPause unregisters, so
 * update events redraw the list only while the fragment is resumed. The channels list is a local
 * copy that showChannels refills and the inner adapter reads, and the adapter turns each subscribe
 * button into a repository call.
 */
package com.ss.android.essay.base.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.channel.ChannelRepository;
import com.ss.android.essay.base.channel.data.ChannelItem;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The discovery tab: the channels to discover (ChannelRepository), each with its intro, today's new
 * posts and subscribers, and a button to subscribe or leave. Follows the repository's changes while
 * shown.
 */
public class DiscoveryFragment extends Fragment {
    /**
     * Refilled in place rather than replaced, because the adapter reads this same list object.
     */
    private final List<ChannelItem> channels = new ArrayList<>();
    private ChannelAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.discovery_fragment, container, false);
        ListView listView = (ListView) root.findViewById(R.id.discovery_list);
        emptyView = (TextView) root.findViewById(R.id.discovery_empty);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ChannelRepository repository = ChannelRepository.getInstance(getActivity());
        repository.load();
        repository.sync();
        // Shows what the repository holds at this moment; later changes come in through onEvent.
        showChannels();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(ChannelRepository.ChannelUpdateEvent event) {
        // The list is redrawn only while the fragment has a view, since emptyView and the list
        // belong to that view.
        if (getView() != null) {
            showChannels();
        }
    }

    private void showChannels() {
        channels.clear();
        channels.addAll(ChannelRepository.getInstance(getActivity()).getDiscoveryChannels());
        // The empty text shows exactly when the copy has no channels.
        emptyView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public ChannelItem getItem(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return channels.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every view in it is overwritten below, so nothing
            // from the previous channel remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_channel_item, parent, false);
            final ChannelItem item = getItem(position);
            ((TextView) view.findViewById(R.id.channel_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.channel_intro)).setText(item.intro);
            ((TextView) view.findViewById(R.id.channel_counts)).setText(
                    getString(R.string.channel_counts, item.today_update_count, item.subscribe_count));
            TextView subscribe = (TextView) view.findViewById(R.id.channel_subscribe);
            // The label follows the channel's current subscription flag.
            subscribe.setText(item.is_subscribed ? R.string.channel_subscribed : R.string.channel_subscribe);
            // A new listener on every bind captures this row's channel, so a recycled row acts on
            // the channel it now shows.
            subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the repository to flip the flag; the button text is not changed here
                    // and only changes when the row is bound again.
                    ChannelRepository.getInstance(v.getContext()).setSubscribed(item, !item.is_subscribed);
                }
            });
            return view;
        }
    }
}
