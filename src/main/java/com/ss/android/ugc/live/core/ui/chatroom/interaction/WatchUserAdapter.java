/*
 * Shows the room's viewers as a row of avatar heads. setData swaps in the list, onCreateViewHolder
 * builds a bare square VHeadView for each item, and onBindViewHolder fills it with the user's
 * verified mark, name and thumbnail. A tap posts a UserClickEvent to the default EventBus, where
 * whichever subscriber handles it opens the card.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ss.android.common.util.ToastUtils;
import com.ss.android.ugc.live.core.ui.app.FrescoHelper;
import com.ss.android.ugc.live.core.ui.chatroom.event.UserClickEvent;
import com.ss.android.ugc.live.core.ui.widget.VHeadView;
import com.ss.android.ugc.live.core.user.model.User;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The avatars of the room's viewers; tapping one opens their card. */
class WatchUserAdapter extends RecyclerView.Adapter<WatchUserAdapter.Holder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before any setData.
     */
    private List<User> data = new ArrayList<>();

    WatchUserAdapter(Context context) {
        this.context = context;
    }

    void setData(List<User> data) {
        // Keeps the given list itself and does not notify the adapter; the caller has to call a
        // notify method for the row to redraw.
        this.data = data;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 32dp converted to pixels and truncated to an int, used for both width and height.
        int size = (int) ToastUtils.dip2Px(context, 32);
        VHeadView view = new VHeadView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final User user = data.get(position);
        VHeadView head = (VHeadView) holder.itemView;
        head.setVAble(user.isVerified());
        // The nickname as content description gives accessibility services a label for the image.
        head.setContentDescription(user.getNickName());
        FrescoHelper.bindImage(head, user.getAvatarThumb(), 0, 0);
        // The listener is set on every bind, so a recycled view always reports the user now bound
        // to it.
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UserClickEvent(user));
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
