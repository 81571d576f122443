/*
 * A static, replaceable provider hands out factories for the gift and share dialogs. The default
 * Provider's factories only call each dialog's constructor, so putting a subclass in provider
 * changes which dialogs callers get.
 */
package com.ss.android.ugc.live.core.ui.app;

import android.app.Activity;

import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.gift.GiftDialog;
import com.ss.android.ugc.live.core.ui.share.dialog.ShareDialog;

/** Hands the live screens the dialogs the app provides: gifts and share. */
public class UiModule {
    /**
     * Public and not final, so it can be replaced; callers read it at the moment they ask for a
     * factory.
     */
    public static Provider provider = new Provider();

    public interface GiftDialogFactory {
        GiftDialog create(Activity activity, long roomId);
    }

    public interface ShareDialogFactory {
        ShareDialog create(Activity activity, Room room);
    }

    /** The app's dialogs. */
    public static class Provider {
        public GiftDialogFactory getGiftDialogFactory() {
            return new GiftDialogFactory() {
                @Override
                public GiftDialog create(Activity activity, long roomId) {
                    return new GiftDialog(activity, roomId);
                }
            };
        }

        public ShareDialogFactory getShareDialogFactory() {
            return new ShareDialogFactory() {
                @Override
                public ShareDialog create(Activity activity, Room room) {
                    return new ShareDialog(activity, room);
                }
            };
        }
    }
}
