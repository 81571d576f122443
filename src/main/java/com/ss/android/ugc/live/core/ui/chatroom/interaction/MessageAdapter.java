/*
 * Shows each AbsTextMessage's text in a plain TextView built in code with the panel colours, one
 * view type for all rows. setData swaps the list reference without notifying, so the caller must
 * call a notify method afterwards, and the adapter reads the same list the caller holds. A tap
 * posts a UserClickEvent only for a RoomTextMessage that has a user; other rows ignore taps.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.ugc.live.core.chatroom.textmessage.AbsTextMessage;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.chatroom.event.UserClickEvent;
import com.ss.android.ugc.live.core.user.model.User;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The room's chat lines; tapping one opens its writer's card. */
class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {
    private final Context context;
    private List<AbsTextMessage> data = new ArrayList<>();

    MessageAdapter(Context context) {
        this.context = context;
    }

    void setData(List<AbsTextMessage> data) {
        this.data = data;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setTextColor(context.getResources().getColor(R.color.hs_s7));
        view.setBackgroundResource(R.color.live_panel_bg);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AbsTextMessage message = data.get(position);
        ((TextView) holder.itemView).setText(message.getText());
        // A new listener is set on every bind, so a reused row never keeps the click target of its
        // previous message.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages that are not room messages, and room messages without a user, give
                // null, and the tap does nothing.
                User user = message instanceof RoomTextMessage ? ((RoomTextMessage) message).getUser() : null;
                if (user != null) {
                    EventBus.getDefault().post(new UserClickEvent(user));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
