/*
 * A one-button dialog for a room. The click builds a plain-text send intent whose share string is
 * filled with the owner's nickname and the room's share URL, opens the system chooser through the
 * activity, and closes the dialog.
 */
package com.ss.android.ugc.live.core.ui.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.R;

/** Shares a live room: hands its link to the apps that take text. */
public class ShareDialog extends Dialog {
    private final Activity activity;
    private final Room room;

    public ShareDialog(Activity activity, Room room) {
        super(activity);
        this.activity = activity;
        this.room = room;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.live_share_title);
        Button share = new Button(getContext());
        share.setText(R.string.live_share_title);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at click time, so it uses the room's values at that moment.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // A room without an owner puts "" in the nickname slot.
                String owner = room.getOwner() != null ? room.getOwner().getNickName() : "";
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.live_share_text, owner, room.getShareUrl()));
                // The chooser lets the user pick an app every time instead of going to a default.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.live_share_title)));
                dismiss();
            }
        });
        setContentView(share);
    }
}
