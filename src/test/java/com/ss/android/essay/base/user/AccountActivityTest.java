/*
 * Robolectric tests that drive the account settings screen end to end against an ApiServer whose
 * `store` holds the server-side user records. setUp signs in through the login and authorize
 * screens, waits for the session, then opens the account screen from the message tab and keeps its
 * controller and root view for every test. The helpers click a row, take the newest AlertDialog,
 * fill in its input, press confirm and drain the main looper. Requests finish asynchronously, so
 * each test polls with Loop.until for the UI, the session or the store to change before asserting.
 * The SessionManager singleton is shared by all the screens.
 */
package com.ss.android.essay.base.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiServer;

/** Account settings of the signed-in user 1001: the profile shown, and each change sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * Started fresh for each test and stopped in tearDown, so edits one test makes to `store`
     * never reach another.
     */
    private ApiServer api;
    /**
     * Singleton, so the login done in setUp is the session the account screen reads and the tests
     * assert on.
     */
    private SessionManager session;
    private ActivityController<AccountActivity> controller;
    /**
     * Root of the account activity's window; dialogs open in their own windows and are reached
     * through ShadowAlertDialog instead.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        session = SessionManager.getInstance();
        // logs in from the login screen (the stand-in signs in its first user, 1001)
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((LinearLayout) login.get().findViewById(R.id.platform_layout)).getChildAt(1).performClick();
        Robolectric.buildActivity(AuthorizeActivity.class, Shadows.shadowOf(login.get()).getNextStartedActivity()).setup();
        // Sign-in completes off the main thread, so nothing may open the account screen until the
        // session reports a login.
        Loop.until(session::isLogin);
        // the message tab's account button opens the screen
        EssayTabActivity main = Robolectric.buildActivity(EssayTabActivity.class).setup().get();
        // The account button belongs to the message tab, so that tab is selected before the button
        // is clicked.
        main.getTabIndicator("message").performClick();
        main.findViewById(R.id.message_account).performClick();
        // Replays the intent the tab activity actually fired, so the screen gets exactly the
        // extras the app supplies.
        controller = Robolectric.buildActivity(AccountActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        page = controller.get().findViewById(R.id.ss_accounts_container).getRootView();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Reads any TextView under `page` as a String, for both exact asserts and Loop.until
     * conditions.
     */
    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static AlertDialog clickForDialog(View clicked) {
        clicked.performClick();
        // Relies on the click having opened a dialog synchronously; otherwise this returns
        // whichever dialog was shown last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Clicks the view, types into the dialog it opens (when given) and confirms it. */
    private static void confirm(View clicked, String typed) {
        AlertDialog dialog = clickForDialog(clicked);
        if (typed != null) {
            ((EditText) dialog.findViewById(R.id.input)).setText(typed);
        }
        // Clicking the positive button only posts work; idling the looper runs it, so the request
        // is under way before the caller starts polling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows are in display order: the tests rely on 0 being the mobile account, 1 an unbound
     * platform and 2 a bound one.
     */
    private View accountRow(int index) {
        return ((LinearLayout) page.findViewById(R.id.ss_accounts_container)).getChildAt(index);
    }

    @Test
    public void showsTheProfileAndSendsEachChangeThenLogsOut() throws Exception {
        // The values read here come from user 1001 in the server store.
        assertEquals("laughing_cat", text(R.id.account_name_text));
        assertEquals("Collects puns.", text(R.id.account_desc_text));
        assertEquals(R.id.gender_famale_button, ((RadioGroup) page.findViewById(R.id.gender_group)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_head_image).getVisibility());
        // Row 0 shows the phone number masked, and its `addtion_btn` is visible.
        assertEquals("Mobile(138****0001)", ((TextView) accountRow(0).findViewById(R.id.ss_name)).getText().toString());
        assertEquals(View.VISIBLE, accountRow(0).findViewById(R.id.addtion_btn).getVisibility());
        // A "Bind" hint marks a platform that is not yet bound.
        assertEquals("Bind", ((TextView) accountRow(1).findViewById(R.id.ss_hint)).getText().toString());

        confirm(page.findViewById(R.id.account_user_name), "dancing_cat");
        Loop.until(() -> text(R.id.account_name_text).equals("dancing_cat"));
        // Asserts the store as well as the label, so a UI-only update would fail here.
        assertEquals("dancing_cat", api.store.user(1001).getString("name"));

        confirm(page.findViewById(R.id.account_user_desc), "Puns, mostly.");
        Loop.until(() -> text(R.id.account_desc_text).equals("Puns, mostly."));
        assertEquals("Puns, mostly.", api.store.user(1001).getString("description"));

        ((RadioGroup) page.findViewById(R.id.gender_group)).check(R.id.gender_male_button);
        Loop.until(() -> api.store.user(1001).optInt("gender") == 1);
        // Male maps to 1 both in the store and in the session, so the session is refreshed from
        // the reply.
        assertEquals(1, session.getGender());

        View weibo = accountRow(2);
        assertEquals("Sina Weibo(CatPuns)", ((TextView) weibo.findViewById(R.id.ss_name)).getText().toString());
        // Clicking a bound row opens a confirm dialog with no input; confirming unbinds it,
        // leaving only the mobile connect on the server.
        confirm(weibo, null);
        Loop.until(() -> !session.isPlatformBound("sina_weibo"));
        assertEquals("Bind", ((TextView) weibo.findViewById(R.id.ss_hint)).getText().toString());
        JSONArray connects = api.store.user(1001).getJSONArray("connects");
        assertEquals(1, connects.length());
        assertEquals("mobile", connects.getJSONObject(0).getString("platform"));

        File picture = new File(controller.get().getCacheDir(), "picked.png");
        // The three bytes are arbitrary; only the `.png` name and the upload path matter for this
        // step.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        AlertDialog sources = clickForDialog(page.findViewById(R.id.account_user_head));
        // The negative button of the source dialog is the album route; the positive one is the
        // camera (see the next test).
        sources.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity host = Shadows.shadowOf(controller.get());
        Intent album = host.getNextStartedActivityForResult().intent;
        // Feeds the album result back as a file Uri pointing at the picture written above.
        host.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The head progress view becomes GONE when the upload ends, so waiting on it waits for the
        // new avatar URL.
        Loop.until(() -> page.findViewById(R.id.account_head_progress).getVisibility() == View.GONE);
        assertEquals(session.getAvatarUrl(), api.store.user(1001).getString("avatar_url"));
        assertTrue(session.getAvatarUrl().endsWith(".png"));

        confirm(page.findViewById(R.id.logout), null);
        Loop.until(() -> !session.isLogin());
        Loop.until(controller.get()::isFinishing);
    }

    @Test
    public void aCameraPhotoWrittenThroughTheFileProviderIsUploaded() throws Exception {
        String before = session.getAvatarUrl();
        // The positive button of the source dialog takes the camera route.
        clickForDialog(page.findViewById(R.id.account_user_head)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity host = Shadows.shadowOf(controller.get());
        Intent camera = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output target is a content Uri, so the photo has to go through the app's content
        // provider rather than a plain file path.
        assertEquals("content", output.getScheme());
        // Writes through the content resolver, as a camera app would, before the result is
        // reported.
        try (OutputStream out = controller.get().getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {4, 5, 6});
        }

        // The data is null because the camera delivers through EXTRA_OUTPUT; the screen must read
        // back the Uri it handed out.
        host.receiveResult(camera, Activity.RESULT_OK, null);
        Loop.until(() -> !before.equals(session.getAvatarUrl()));
        assertEquals(session.getAvatarUrl(), api.store.user(1001).getString("avatar_url"));
        File got = new File(controller.get().getCacheDir(), "got.png");
        // Downloads the new avatar and compares its bytes to what was written, proving the
        // provider file itself was uploaded.
        assertTrue(NetworkUtils.download(-1, session.getAvatarUrl(), got.getParent(), got.getName(), null));
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void renameFailuresReopenTheDialogOrShowTheLockedToast() throws Exception {
        View nameRow = page.findViewById(R.id.account_user_name);
        AlertDialog dialog = clickForDialog(nameRow);
        ((EditText) dialog.findViewById(R.id.input)).setText("x");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.dismiss();

        confirm(nameRow, "grumpy_owl");
        // A rejected name reopens the dialog with the server's message, keeping the typed text so
        // it can be edited.
        Loop.until(() -> messageOf(ShadowAlertDialog.getLatestDialog()).equals("Could not change it: name existed"));
        assertEquals("grumpy_owl", ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.input)).getText().toString());
        ShadowAlertDialog.getLatestDialog().dismiss();

        confirm(nameRow, "   ");
        // Nothing appears between "name" and "is" in the message, so the blank input reaches the
        // server as an empty name.
        Loop.until(() -> messageOf(ShadowAlertDialog.getLatestDialog()).equals("Could not change it: the name  is not allowed."));
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Locking the profile in the store changes the server's reply to the next rename.
        api.store.user(1001).put("profile_locked", true);
        confirm(nameRow, "locked_cat");
        // Waits for a toast whose view is a TextView, since getLatestToast stays null until one is
        // shown.
        Loop.until(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof TextView);
        assertEquals("profile locked", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Unlike the other failures, the lock shows a toast and does not reopen the dialog.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // Every rename in this test failed, so the session still holds the original name.
        assertEquals("laughing_cat", session.getUserName());
    }

    @Test
    public void bindingAnAccountOfAnotherUserShowsTheDuplicateAlert() throws Exception {
        // Gives user 1002 the platform that row 1 will try to bind, so binding it for 1001
        // conflicts.
        api.store.user(1002).put("connects", new JSONArray().put(new JSONObject().put("platform", "weixin")));
        accountRow(1).performClick();
        ShadowActivity host = Shadows.shadowOf(controller.get());
        // An unbound row starts authorization for a result, naming the platform in the "platform"
        // extra.
        Intent authorize = host.getNextStartedActivityForResult().intent;
        assertEquals("weixin", authorize.getStringExtra("platform"));
        ActivityController<AuthorizeActivity> signIn = Robolectric.buildActivity(AuthorizeActivity.class, authorize).setup();
        // AuthorizeActivity finishes by itself once the server refuses the bind, setting
        // `repeat_bind_error` in its result.
        Loop.until(signIn.get()::isFinishing);
        ShadowActivity signInShadow = Shadows.shadowOf(signIn.get());
        assertTrue(signInShadow.getResultIntent().getBooleanExtra("repeat_bind_error", false));

        // Hands that result back, then cycles pause and resume as happens when returning from
        // another screen, before the alert is checked.
        host.receiveResult(authorize, signInShadow.getResultCode(), signInShadow.getResultIntent());
        controller.pause().resume();
        assertEquals("This account is already bound to another user", messageOf(ShadowAlertDialog.getLatestDialog()));
        assertEquals("Bind", ((TextView) accountRow(1).findViewById(R.id.ss_hint)).getText().toString());
        // The conflicting sign-in did not switch the session to the other user.
        assertEquals(1001L, session.getUserId());
    }

    private static String messageOf(Dialog dialog) {
        // Casts to AlertDialog, so it only works on dialogs the screen built as alerts.
        return Shadows.shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
