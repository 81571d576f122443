/*
 * Separate singleton with the same simple name; it only forwards queryProfile to the api package's
 * queryUser, so results arrive with what 0.
 */
package com.ss.android.ugc.live.core.profile.manager;

import android.os.Handler;

/** The profile card's name for the live profile loader (see profile.api.ProfileManager). */
public class ProfileManager {
    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    /** what 0: the User. */
    public void queryProfile(Handler handler, long userId, long roomId) {
        com.ss.android.ugc.live.core.profile.api.ProfileManager.getInstance().queryUser(handler, userId, roomId);
    }
}
