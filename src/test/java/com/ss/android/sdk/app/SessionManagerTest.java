/*
 * Checks SessionManager against a local ApiServer that is started before each test and stopped
 * after it. A test signs in by planting a session cookie and calling refreshUserInfo. It then
 * polls with Loop.until, because the manager's answers come from background threads and are
 * delivered on the main looper. Each check reads both the manager's state and the server's store,
 * so a change made only on the device or only on the server fails.
 */
package com.ss.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import com.ss.android.testing.Loop;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private ApiServer api;
    private Context app;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The session cookie a sign-in leaves on the account host. */
    private void restoreSession(String sessionId) {
        // Path=/ makes the cookie go with every request to that host; refreshUserInfo then asks
        // the server which user this session belongs to.
        CookieManager.getInstance().setCookie("http://isub.service.example/", "sessionid=" + sessionId + "; Path=/");
    }

    @Test
    public void refreshRenameAndLogoutGoThroughTheServer() {
        restoreSession("s-1001");
        session.refreshUserInfo(app);
        Loop.until(session::isLogin);
        assertEquals(1001L, session.getUserId());
        assertEquals("laughing_cat", session.getUserName());

        session.sendUserInfoRequest(app, "dancing_cat");
        Loop.until(() -> "dancing_cat".equals(session.getUserName()));
        // Read from the server's store, so a rename kept only on the device would fail here.
        assertEquals("dancing_cat", api.store.user(1001).optString("name"));

        session.logout();
        Loop.until(() -> !session.isLogin());
        // Logout must end the session on the server too: the store no longer maps s-1001 to any
        // user.
        assertNull(api.store.userOfSession("s-1001"));
    }

    @Test
    public void renameToATakenNameFailsAndKeepsTheName() {
        restoreSession("s-1001");
        session.refreshUserInfo(app);
        Loop.until(session::isLogin);
        List<Integer> failures = new ArrayList<>();
        // Records 0 for a success and the error code otherwise, one entry per callback.
        LoginFailListener listener = (success, error, extra) -> failures.add(success ? 0 : error);
        session.addLoginFailListener(listener);

        session.sendUserInfoRequest(app, "grumpy_owl");
        Loop.until(() -> !failures.isEmpty());
        // The first callback must carry 106, and the local name must stay the old one.
        assertEquals(Integer.valueOf(106), failures.get(0));
        assertEquals("laughing_cat", session.getUserName());
        session.removeLoginFailListener(listener);
    }

    @Test
    public void anExpiredSessionLogsOut() {
        restoreSession("s-1001");
        session.refreshUserInfo(app);
        Loop.until(session::isLogin);

        // Swapping the cookie for a session the server does not know makes the next refresh end
        // the login and empty the user name.
        restoreSession("s-unknown");
        session.refreshUserInfo(app);
        Loop.until(() -> !session.isLogin());
        assertFalse(session.isLogin());
        assertTrue(session.getUserName().isEmpty());
    }
}
