/*
 * show offers a single item, add or remove, chosen by canAddAdmin at the moment show runs.
 * Choosing it calls setAdmin, which posts the room id, the user id and an admin value of 1 or 0 to
 * room/admin/. The same 1 or 0 goes as the message's what, so handleMessage, running on the main
 * looper, knows which way the change went. Failures go to ApiExceptionHandler with a failure text;
 * success is posted as an AdminStateEvent.
 */
package com.ss.android.ugc.live.core.ui.admin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.app.api.exceptions.ApiExceptionHandler;
import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.admin.event.AdminStateEvent;
import com.ss.android.ugc.live.core.user.model.User;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/** The anchor's choice to make a viewer a room admin or remove them; the change goes out as AdminStateEvent. */
public class AdminDialog implements Handler.Callback {
    private final Context context;
    private final Room room;
    private final User user;
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private boolean canAddAdmin = true;

    public AdminDialog(Context context, Room room, User user) {
        this.context = context;
        this.room = room;
        this.user = user;
    }

    public void setCanAddAdmin(boolean canAddAdmin) {
        this.canAddAdmin = canAddAdmin;
    }

    public void show() {
        // Captured here, so a setCanAddAdmin call while the dialog is open cannot change which
        // action the tap performs.
        final boolean add = canAddAdmin;
        new AlertDialog.Builder(context)
                .setItems(new CharSequence[] {context.getString(add ? R.string.live_admin_add : R.string.live_admin_remove)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setAdmin(add);
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void setAdmin(final boolean add) {
        LiveApi.call(handler, add ? 1 : 0, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return LiveApi.post("room/admin/", "room_id", room.getId(), "user_id", user.getId(), "admin", add ? 1 : 0);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof Exception) {
            ApiExceptionHandler.handle(context, (Exception) msg.obj, R.string.live_admin_failed);
        } else {
            // setAdmin set what to 1 for an add, so the event's flag matches the request that
            // succeeded.
            EventBus.getDefault().post(new AdminStateEvent(user.getId(), msg.what == 1));
        }
        return true;
    }
}
