package com.ss.android.essay.base.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ss.android.essay.base.R;

import java.util.List;

/** The rows of the update list: who did what, their comment (if any), and the essay it is about. */
public class UpdateListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<UpdateMessage> items;

    public UpdateListAdapter(Context context, List<UpdateMessage> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UpdateMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.message_update_item, parent, false);
        UpdateMessage message = items.get(position);
        ((TextView) view.findViewById(R.id.update_user)).setText(message.userScreenName);
        ((TextView) view.findViewById(R.id.update_desc)).setText(message.updateDesc);
        TextView text = (TextView) view.findViewById(R.id.update_text);
        text.setText(message.text);
        text.setVisibility(message.text == null || message.text.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.update_content)).setText(message.content);
        return view;
    }
}
