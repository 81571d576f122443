/*
 * Runs a local ApiServer for each test and logs in through a platform's sign-in. A
 * LoginStateListener is registered on the SessionManager singleton; clicking a platform button
 * starts AuthorizeActivity, which the test builds itself from the recorded intent. Because the
 * login finishes asynchronously, the test polls until the session reports a login and the login
 * screen finishes, then checks the user id, the user name and the listener's result.
 */
package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.api.ApiServer;

/** Logging in from the login screen through a platform's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        api = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void signingInWithAPlatformLogsInTellsListenersAndClosesTheScreen() {
        SessionManager session = SessionManager.getInstance();
        List<Boolean> results = new ArrayList<>();
        LoginStateListener listener = (success, errorRes) -> results.add(success);
        session.addLoginStateListener(listener);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LinearLayout platforms = login.get().findViewById(R.id.platform_layout);

        // The platform button at index 1 is the one whose intent carries "weixin".
        platforms.getChildAt(1).performClick();
        Intent authorize = Shadows.shadowOf(login.get()).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), authorize.getComponent().getClassName());
        assertEquals("weixin", authorize.getStringExtra("platform"));
        // Robolectric records started activities without launching them, so the test builds this
        // one from the recorded intent.
        Robolectric.buildActivity(AuthorizeActivity.class, authorize).setup();

        // The session is checked only after the login completes, which Loop.until waits for.
        Loop.until(session::isLogin);
        assertEquals(1001L, session.getUserId());
        assertEquals("laughing_cat", session.getUserName());
        assertTrue(results.contains(true));
        Loop.until(login.get()::isFinishing);
        // Removed so that the singleton's listener list does not keep this test's lambda.
        session.removeLoginStateListener(listener);
    }
}
