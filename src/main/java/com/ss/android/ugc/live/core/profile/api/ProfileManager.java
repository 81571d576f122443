/*
 * Singleton whose queryUser fetches user/{id}/profile/ with the room id as a query parameter. It
 * parses the reply into a User and hands it to the caller's handler under the given what, which
 * defaults to 0. When the profile belongs to the signed-in user, the wallet's diamond count is
 * updated from it before the return, so such a query also refreshes the balance.
 */
package com.ss.android.ugc.live.core.profile.api;

import android.os.Handler;

import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.User;
import com.ss.android.ugc.live.core.wallet.WalletManager;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * Loads a user's live profile as seen in a room (their room attrs, and what the viewer may do to them).
 * The signed-in user's own profile also refreshes the wallet.
 */
public class ProfileManager {
    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    /** what 0: the User. */
    public void queryUser(Handler handler, long userId, long roomId) {
        queryUser(handler, userId, roomId, 0);
    }

    public void queryUser(Handler handler, final long userId, final long roomId, int what) {
        LiveApi.call(handler, what, new Callable<User>() {
            @Override
            public User call() throws Exception {
                User user = JsonUtils.fromJson((JSONObject) LiveApi.get("user/" + userId + "/profile/?room_id=" + roomId), User.class);
                // The null check covers a reply that parses to nothing; the id comparison limits
                // the wallet update to one's own profile.
                if (user != null && user.getId() == UserManager.getInstance().getCurUserId()) {
                    WalletManager.getInstance().setDiamonds(user.getDiamondCount());
                }
                return user;
            }
        });
    }
}
