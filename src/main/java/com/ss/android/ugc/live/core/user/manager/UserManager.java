/*
 * Keeps one shared instance tied to whichever SessionManager is current and derives the signed-in
 * User from it. getInstance rebinds on every call: when the session object has changed, it drops
 * the cached user and registers itself as that session's login listener. Until updateCurrentUser
 * stores a fuller User with the same id, getCurUser builds one from the session's id, name and
 * avatar. The other methods read session directly, so getInstance must have run at least once
 * before any of them.
 */
package com.ss.android.ugc.live.core.user.manager;

import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.image.ImageModel;
import com.ss.android.ugc.live.core.ui.account.event.LoginEvent;
import com.ss.android.ugc.live.core.user.model.User;

import java.util.Collections;

import de.greenrobot.event.EventBus;

/**
 * The signed-in user as the live part sees them. The account is the app's session (SessionManager):
 * the id is its user id, and until the live profile is loaded the user is made from the session's name
 * and avatar. A login heard from the session is posted as a {@link LoginEvent}.
 */
public class UserManager implements LoginStateListener {
    private static final UserManager INSTANCE = new UserManager();

    private SessionManager session;
    private User curUser;

    public static UserManager getInstance() {
        INSTANCE.listen();
        return INSTANCE;
    }

    /** Listens to the current session (a new one is made when the app starts again). */
    private synchronized void listen() {
        SessionManager current = SessionManager.getInstance();
        // This is a reference comparison, so each distinct SessionManager object gets this
        // listener added exactly once.
        if (current != session) {
            session = current;
            // The cached user belonged to the previous session, so it is cleared and rebuilt on
            // the next getCurUser.
            curUser = null;
            current.addLoginStateListener(this);
        }
    }

    /** The signed-in user, or null when logged out. */
    public synchronized User getCurUser() {
        if (!session.isLogin()) {
            return null;
        }
        // The user is rebuilt when the cached one has a different id. For example, a cache holding
        // id 5 while the session now reports id 7 yields a fresh User with id 7 that carries only
        // a name and avatar.
        if (curUser == null || curUser.getId() != session.getUserId()) {
            User user = new User();
            user.setId(session.getUserId());
            user.setNickName(session.getUserName());
            String avatar = session.getAvatarUrl();
            // A null or empty avatar URL leaves the thumb null; any other URL becomes an
            // ImageModel over a one-element list.
            user.setAvatarThumb(avatar == null || avatar.isEmpty() ? null
                    : new ImageModel(Collections.singletonList(avatar)));
            curUser = user;
        }
        return curUser;
    }

    /** The signed-in user's id, 0 when logged out. */
    public long getCurUserId() {
        // Unlike the synchronized methods, this reads the session without taking the lock.
        return session.isLogin() ? session.getUserId() : 0;
    }

    public long getCurrentUserId() {
        return getCurUserId();
    }

    public synchronized void updateCurrentUser(User user) {
        // A null user, or one whose id is not the current id, is ignored, so a response for
        // another account cannot replace the cached user. While logged out, the current id reads
        // as 0.
        if (user != null && user.getId() == getCurUserId()) {
            curUser = user;
        }
    }

    @Override
    public void onAccountRefresh(boolean success, int errorRes) {
        // Only a successful refresh that leaves the session logged in posts LoginEvent; failures
        // and logouts post nothing.
        if (success && session.isLogin()) {
            EventBus.getDefault().post(new LoginEvent());
        }
    }
}
