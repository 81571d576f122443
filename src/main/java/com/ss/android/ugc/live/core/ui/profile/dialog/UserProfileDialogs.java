/*
 * Each method builds a VisitorDialog with a mode number, the room and the user, and shows it at
 * once; only showUserDialog chooses its mode, by comparing the room owner's id with the logged-in
 * user's id.
 */
package com.ss.android.ugc.live.core.ui.profile.dialog;

import android.app.Activity;

import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.profile.visitor.VisitorDialog;
import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.User;

/**
 * Opens the card of a user tapped in a live room, in the mode of who looks at whom: 1 a viewer at a
 * viewer, 2 oneself, 3 the anchor at a viewer, 4 a viewer at the anchor.
 */
public class UserProfileDialogs {

    /** A viewer (mode 1), or mode 3 when the one looking is the room's anchor. */
    public static void showUserDialog(Activity activity, Room room, User user) {
        // A missing room or owner counts as a viewer looking, giving mode 1. Example: owner id 5
        // with current user 5 gives mode 3.
        boolean byAnchor = room != null && room.getOwner() != null
                && room.getOwner().getId() == UserManager.getInstance().getCurUserId();
        new VisitorDialog(activity, byAnchor ? 3 : 1, room, user).show();
    }

    public static void showSelfDialog(Activity activity, Room room, User user) {
        new VisitorDialog(activity, 2, room, user).show();
    }

    public static void showAnchorDialog(Activity activity, Room room, User user) {
        new VisitorDialog(activity, 4, room, user).show();
    }

    /** The broadcasting anchor's own card: the card of oneself in the room being broadcast. */
    public static void showAnchorSelfDialog(Activity activity, User user, long roomId) {
        // The room is AppManager's current room, which LiveActivity sets when a room opens.
        Room room = com.ss.android.ugc.live.core.app.AppManager.getInstance().getCurrentRoom();
        new VisitorDialog(activity, 2, room, user).show();
    }
}
