/*
 * Reads the fans count from UserManager's current user on every call instead of caching it.
 */
package com.ss.android.ugc.live.core.app;

import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.User;

/** What the live part knows of the signed-in user's standing: their fans count. */
public class LiveAppContext {
    private static final LiveAppContext INSTANCE = new LiveAppContext();

    public static LiveAppContext getInstance() {
        return INSTANCE;
    }

    public int getFansCount() {
        User user = UserManager.getInstance().getCurUser();
        // Returns 0 both with no signed-in user and with a user lacking stats, so those cases look
        // the same as a real zero.
        return user == null || user.getStats() == null ? 0 : user.getStats().getFollowerCount();
    }
}
