/*
 * Runs the app inside one Robolectric test for inspection rather than for assertions. `open` picks
 * and builds the starting activity, `start` lets the main looper run for a while, then prints app
 * settings and session state, and `dump` prints the visible view tree below the window's decor
 * view. An optional ApiServer runs for the whole run and is always stopped at the end.
 */
package com.ss.android.essay.joke;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ss.android.essay.base.app.EssayAppData;
import com.ss.android.sdk.app.SessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.api.ApiServer;

/**
 * The start command (see README): runs the app as its host does, under Robolectric. Starts the API
 * stand-in (unless -Dstart.api=off), boots the Application from the manifest, opens the launcher
 * activity (or -Dstart.activity=class with -Dstart.extras=key=value,...), lets the main looper run and
 * prints what the app did and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is skipped only when the property is exactly "off"; any other value, or none,
        // starts it.
        ApiServer api = "off".equals(System.getProperty("start.api")) ? null : ApiServer.start(0);
        try {
            Activity activity = open();
            // Thirty rounds of idling plus a 100 ms sleep give background work about three seconds
            // to post its results to the main thread before anything is read.
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            EssayAppData appData = EssayAppData.inst();
            SessionManager session = SessionManager.getInstance();
            System.out.println("== app: " + appData.getAppContext().getAppName() + " " + appData.getVersionInfo()
                    + (api == null ? " (API stand-in off)" : " (API stand-in on " + api.port() + ")"));
            System.out.println("settings: " + (appData.isSettingsCheckDone() ? "remote check done" : "remote check pending")
                    + "; audit area " + appData.isAuditArea() + ", feed tip refresh " + appData.getFeedTipRefreshInterval()
                    + " ms, message check interval " + appData.getMessageCheckInterval());
            System.out.println("session: " + (session.isLogin() ? "logged in as " + session.getUserName() : "not logged in"));
            System.out.println("== screen: " + activity.getClass().getName());
            dump(activity.getWindow().getDecorView(), "");
        } finally {
            if (api != null) {
                api.stop();
            }
        }
    }

    private static Activity open() throws Exception {
        String name = System.getProperty("start.activity");
        Intent intent;
        if (name == null) {
            android.content.Context app = RuntimeEnvironment.getApplication();
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no launcher entry a plain Activity is used, and any `start.extras` are ignored.
            if (intent == null) {
                System.out.println("(the manifest names no launcher activity: a bare activity stands in)");
                return Robolectric.buildActivity(Activity.class).setup().get();
            }
        } else {
            // An unknown class name throws ClassNotFoundException, which fails the run.
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        }
        String extras = System.getProperty("start.extras", "");
        // The default "" splits into one empty piece, which is skipped because it has no '='.
        // Pieces without '=' or starting with it are also dropped, and "a=b=c" gives key "a" the
        // String value "b=c".
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // asSubclass throws ClassCastException when the target class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void dump(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids with no resource entry make getResourceEntryName throw, so the raw number is
            // printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Only the top of a selected subtree is marked, so a selected parent isn't reported again
        // for each of its selected children.
        if (view.isSelected() && !(view.getParent() instanceof View && ((View) view.getParent()).isSelected())) {
            line.append(" (selected)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
