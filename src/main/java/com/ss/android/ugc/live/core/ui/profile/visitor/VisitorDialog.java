/*
 * A profile popup for another user in a live room whose buttons change with an integer mode:
 * follow or unfollow, report or open an admin dialog, silence or unsilence the user, and open
 * their profile page. The on...Click handlers check login and network state, then call one of
 * three presenters. The presenters answer through the BanView, ReportView and FollowView
 * callbacks, which update button labels and show toasts. recordVisit starts a profile query whose
 * result comes back through handleMessage, which replaces the shared user field and redraws. While
 * attached to a window the dialog is subscribed to the default EventBus for admin-role changes and
 * user updates.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.event.EventLogger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.app.LiveAppContext;
import com.ss.android.ugc.live.core.app.api.exceptions.ApiExceptionHandler;
import com.ss.android.ugc.live.core.ban.BanPresenter;
import com.ss.android.ugc.live.core.ban.BanView;
import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.follow.model.FollowPair;
import com.ss.android.ugc.live.core.follow.presenter.FollowPresenter;
import com.ss.android.ugc.live.core.follow.presenter.FollowView;
import com.ss.android.ugc.live.core.profile.manager.ProfileManager;
import com.ss.android.ugc.live.core.report.presenter.ReportPresenter;
import com.ss.android.ugc.live.core.report.presenter.ReportView;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.admin.event.AdminStateEvent;
import com.ss.android.ugc.live.core.ui.admin.ui.AdminDialog;
import com.ss.android.ugc.live.core.ui.login.LoginHelper;
import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.RoomAttrs;
import com.ss.android.ugc.live.core.user.model.SelfAttrs;
import com.ss.android.ugc.live.core.user.model.User;
import com.ss.android.ugc.live.core.user.model.UserStats;

import de.greenrobot.event.EventBus;

public class VisitorDialog extends ProfileDialog implements BanView, ReportView, FollowView {
    TextView diamondCountView;
    TextView followButton;
    TextView noSpeakButton;
    TextView homePageButton;
    View dividerOne;
    View dividerTwo;
    TextView reportView;
    private ReportPresenter reportPresenter;
    private FollowPresenter followPresenter;
    /**
     * Selects the button layout and the event labels. Logged tags show mode 1 as audience viewing
     * audience, 3 as anchor viewing audience and 4 as audience viewing anchor; mode 2 also pushes
     * fetched data into the current user. The constructor always overwrites the default.
     */
    private int mode = 1;
    private BanPresenter banPresenter;
    private Room room;
    /**
     * Built once in the constructor with the room and the user held at that moment, then reused
     * for every showAdminDialog call.
     */
    private AdminDialog adminDialog;

    public VisitorDialog(Context context, int mode, Room room, User user) {
        super(context, user);
        this.mode = mode;
        this.room = room;
        reportPresenter = new ReportPresenter(this);
        followPresenter = new FollowPresenter(this);
        banPresenter = new BanPresenter(this);
        // Relies on super(context, user) having already set context and user, since both are read
        // here.
        adminDialog = new AdminDialog(this.context, this.room, this.user);
    }

    /**
     * The network check comes first, so no request is sent and nothing is logged when offline.
     */
    private void sendBanRequest(boolean isSilence) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context,
                    R.string.network_unavailable);
            return;
        }
        banPresenter.setSilenced(isSilence, room.getId(), user.getId());
        SelfAttrs selfAttrs = user.getSelfAttrs();
        User roomOwner = room.getOwner();
        // The label is "admin_ban_to_post" only when the user's silence permission is 1 and the
        // room owner is known and is not the current user. In every other case, including a
        // missing owner, it stays the anchor label.
        String tag2 = "anchor_ban_to_post";
        if (selfAttrs != null && selfAttrs.getSilencePermission() == 1 && roomOwner != null &&
                roomOwner.getId() != UserManager.getInstance().getCurrentUserId()) {
            tag2 = "admin_ban_to_post";
        }
        // Logged as soon as the request is issued, before onBanResult reports whether it
        // succeeded.
        EventLogger.onEvent(context, tag2, isSilence ? "ban" : "cancel", tag, 0);
    }

    final void onNoSpeakClick() {
        if (!SessionManager.getInstance().isLogin()) {
            LoginHelper.showLogin();
            return;
        }
        // In anchor mode the home page button doubles as the ban toggle
        if (homePageButton.getText().equals(getContext()
                .getString(R.string.no_speak))) {
            sendBanRequest(true);
        } else if (homePageButton.getText()
                .equals(getContext().getString(R.string.no_speak_cancel))) {
            sendBanRequest(false);
        } else {
            openProfile();
        }
    }

    private void showAdminDialog() {
        RoomAttrs roomAttrs = user.getRoomAttrs();
        // An admin flag of 1 disables adding. Any other flag, or missing room attributes, enables
        // it.
        if (roomAttrs != null && roomAttrs.getAdminFlag() == 1) {
            adminDialog.setCanAddAdmin(false);
        } else {
            adminDialog.setCanAddAdmin(true);
        }
        adminDialog.show();
    }

    final void onHomePageClick() {
        if (!SessionManager.getInstance().isLogin()) {
            LoginHelper.showLogin();
            return;
        }
        // Mode 3 does nothing here, because onNoSpeakClick is what handles a click on this
        // button's ban labels.
        if (mode == 3) {
            return;
        }
        openProfile();
    }

    private void openProfile() {
        // Only modes 4 and 1 log a visit; modes 2 and 3 launch the profile without an event.
        if (mode == 4) {
            EventLogger.onEvent(getContext(), "other_profile", "live_audience_c_anchor", user.getId(), 0);
        } else if (mode == 1) {
            EventLogger.onEvent(getContext(), "other_profile", "live_audience_c_audience", user.getId(), 0);
        }

        ProfileLauncher.launch(context, user);
    }

    private void trackFollow(boolean isFollow){
        switch (mode){
            case 1:
                EventLogger.onEvent(getContext(), isFollow ? "follow" : "cancel_follow", "live_audience_c_audience", user.getId(), 0);
                break;
            case 3:
                EventLogger.onEvent(getContext(), isFollow ? "follow" : "cancel_follow", "live_anchor_c_audience", user.getId(), 0);
                break;
            case 4:
                int fansCount = LiveAppContext.getInstance().getFansCount();
                // Mode 4 is the only case that sends a nonzero last value, the app-wide fans
                // count; the others pass 0.
                EventLogger.onEvent(getContext(), isFollow ? "follow" : "cancel_follow", "live_audience_c_anchor", user.getId(),fansCount);
                break;
            default:
                break;
        }
    }

    final void onFollowClick() {
        if (!SessionManager.getInstance().isLogin()) {
            LoginHelper.showLogin();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context,
                    R.string.network_unavailable);
            return;
        }
        // Status 0 means not followed (setFollowText shows the follow label for it). Any other
        // status, 1 or 2, leads to an unfollow.
        if (user.getFollowStatus() == 0) {
            followPresenter.follow(user.getId());
        } else {
            followPresenter.unfollow(user.getId());
        }
        // Reads the status again after the request. It matches the branch taken for as long as
        // onFollowChanged has not yet replaced it.
        trackFollow(user.getFollowStatus() == 0);
    }

    /**
     * Unlike the follow and ban paths, there is no login check here, only the network check.
     */
    final void onReportClick() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, R.string.network_unavailable);
            return;
        }
        // In mode 3 this button is labelled admin (see refreshRoleViews), so it opens the admin
        // dialog instead of reporting.
        if (mode == 3) {
            showAdminDialog();
        } else {
            EventLogger.onEvent(context, "report_user", "live_popup", user.getId(), 0);
            reportPresenter.report(user.getId());
        }
    }

    @Override
    protected void initViews() {
        // Must run before any refresh method, because every view field read later is looked up
        // here.
        super.initViews();
        reportView = (TextView) findViewById(R.id.report);
        followButton = (TextView) findViewById(R.id.following);
        noSpeakButton = (TextView) findViewById(R.id.no_speak);
        homePageButton = (TextView) findViewById(R.id.home_page);
        dividerOne = findViewById(R.id.divider_vertical1);
        dividerTwo = findViewById(R.id.divider_vertical2);
        diamondCountView = (TextView) findViewById(R.id.diamond_count);
        homePageButton.setOnClickListener(new HomePageClickListener(this));
        noSpeakButton.setOnClickListener(new NoSpeakClickListener(this));
        findViewById(R.id.profile_user_header).setOnClickListener(new HeaderClickListener(this));
        reportView.setOnClickListener(new ReportClickListener(this));
        followButton.setOnClickListener(new FollowClickListener(this));
    }

    /**
     * Values other than 0, 1 or 2 leave the current label unchanged.
     */
    public void setFollowText(int followStatus) {
        switch (followStatus) {
            case 0:
                followButton.setText(R.string.following);
                break;
            case 1:
                followButton.setText(R.string.has_followed);
                break;
            case 2:
                followButton.setText(R.string.hs_follow_each_other);
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // A what value of 0 carries the queried User; other messages are ignored. The view is
        // redrawn only while the dialog is showing.
        if (msg.what == 0) {
            this.user = (User) msg.obj;
            if (mode == 2) {
                UserManager.getInstance().updateCurrentUser(user);
            }
            if (isShowing()) {
                refreshViews(false);
            }
        }
    }

    @Override
    public void onFollowChanged(FollowPair followPair) {
        if (followPair == null) {
            return;
        }
        // Stored even when the dialog is hidden, so the next refresh shows the new status.
        user.setFollowStatus(followPair.getFollowStatus());
        if (isShowing()) {
            setFollowText(followPair.getFollowStatus());
        }
    }

    @Override
    public void onFollowError(Exception e) {
        ApiExceptionHandler.handle(context, e);
    }

    @Override
    public void refreshViews(boolean showOperationDivider) {
        super.refreshViews(showOperationDivider);
        // Stays 0 when stats are missing, so the line still renders as a zero count.
        long count = 0;
        UserStats userCount = user.getStats();
        if (userCount != null) {
            count = userCount.getDiamondConsumedCount();
        }
        String text = formatString(R.string.diamond_out2, String.valueOf(count));
        SpannableString string = new SpannableString(text);
        // Span offsets are fixed rather than found in the text. Characters 0 to 4 get hs_s1,
        // characters 4 and 5 keep the default style, and 6 to the end get hs_s4 in bold. The
        // formatted text must therefore be at least 6 characters long, or setSpan throws.
        string.setSpan(
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.hs_s1)),
                0,
                4,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.hs_s4)),
                6,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(
                new StyleSpan(Typeface.BOLD),
                6,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        diamondCountView.setText(string);
        // Mode 3 keeps the ban toggle on the home page button, and mode 1 keeps it on the no-speak
        // button. Modes 2 and 4 update neither.
        if (mode == 3) {
            RoomAttrs roomAttrs = user.getRoomAttrs();
            if (roomAttrs != null) {
                adminDialog.setCanAddAdmin(roomAttrs.getAdminFlag() != 1);
                homePageButton.setText(roomAttrs.getSilenceFlag() == 0 ? R.string.no_speak : R.string.no_speak_cancel);
            } else {
                adminDialog.setCanAddAdmin(true);
                homePageButton.setText(R.string.no_speak);
            }
        } else if (mode == 1) {
            updateSilenceView();
        }
        setFollowText(user.getFollowStatus());
    }

    @Override public void onBanResult(boolean isSilence, boolean isSuccess) {
        int msgResId = 0;
        // On success, the label of whichever button holds the toggle flips: the no-speak button in
        // mode 1, the home page button otherwise. On failure the label stays and only the failure
        // toast appears.
        if (isSilence) {
            if (isSuccess) {
                msgResId = R.string.live_ban_success;
                if (mode == 1) {
                    noSpeakButton.setText(R.string.no_speak_cancel);
                } else {
                    homePageButton.setText(R.string.no_speak_cancel);
                }
            } else {
                msgResId = R.string.live_ban_failed;
            }
        } else {
            if (isSuccess) {
                msgResId = R.string.live_unban_success;
                if (mode == 1) {
                    noSpeakButton.setText(R.string.no_speak);
                } else {
                    homePageButton.setText(R.string.no_speak);
                }
            } else {
                msgResId = R.string.live_unban_failed;
            }
        }
        ToastUtils.showToast(context, msgResId);
    }

    @Override protected void refreshRoleViews() {
        super.refreshRoleViews();
        // Only visibility and labels are set here, and no mode restores views that another mode
        // hid. Values outside 1 to 4 only update the follow label.
        switch (mode) {
            case 1:
                reportView.setVisibility(View.VISIBLE);
                homePageButton.setText(R.string.home_page);
                updateSilenceView();
                break;
            case 2:
                // Mode 2 hides follow, no-speak and both dividers, leaving only the home page
                // action.
                noSpeakButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                dividerTwo.setVisibility(View.GONE);
                homePageButton.setText(R.string.go_home_page);
                break;
            case 3:
                noSpeakButton.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                reportView.setVisibility(View.VISIBLE);
                reportView.setText(R.string.admin);
                RoomAttrs roomAttrs = user.getRoomAttrs();
                if (roomAttrs != null) {
                    homePageButton.setText(roomAttrs.getSilenceFlag() == 0 ? R.string.no_speak : R.string.no_speak_cancel);
                } else {
                    homePageButton.setText(R.string.no_speak);
                }
                break;
            case 4:
                noSpeakButton.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                reportView.setVisibility(View.VISIBLE);
                homePageButton.setText(R.string.home_page);
                break;
        }
        setFollowText(user.getFollowStatus());
    }

    @Override
    public void onReportError(Exception e) {
        ApiExceptionHandler.handle(context, e, R.string.report_failed);
    }

    @Override
    public void onDismissed() {
    }

    @Override
    protected void recordVisit() {
        // Passes the dialog's handler so that the result can come back as a message, which
        // handleMessage reads as a User when its what value is 0.
        ProfileManager.getInstance().queryProfile(handler, user.getId(), room.getId());
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_profile_visitor;
    }

    /**
     * Uses the same label-as-state rule as onNoSpeakClick, but on the no-speak button. It has no
     * login check, and any other label does nothing.
     */
    public void onSpeakToggle() {
        if (noSpeakButton.getText().equals(getContext().getString(R.string.no_speak))) {
            sendBanRequest(true);
        } else if (noSpeakButton.getText().equals(getContext().getString(R.string.no_speak_cancel))) {
            sendBanRequest(false);
        }
    }

    public void updateSilenceView() {
        if (user == null) {
            return;
        }
        SelfAttrs selfAttrs = user.getSelfAttrs();
        // The toggle and its divider show only when the silence permission is exactly 1; a missing
        // SelfAttrs hides them.
        if (selfAttrs != null && selfAttrs.getSilencePermission() == 1) {
            dividerOne.setVisibility(View.VISIBLE);
            noSpeakButton.setVisibility(View.VISIBLE);
            RoomAttrs roomAttrs = user.getRoomAttrs();
            if (roomAttrs != null) {
                noSpeakButton.setText(roomAttrs.getSilenceFlag() == 0 ? R.string.no_speak : R.string.no_speak_cancel);
            } else {
                noSpeakButton.setText(R.string.no_speak);
            }
        } else {
            noSpeakButton.setVisibility(View.GONE);
            dividerOne.setVisibility(View.GONE);
        }
    }

    @Override public void onReportSucceeded() {
        ToastUtils.showToast(context, R.string.report_succeed);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isRegistered guards keep registration balanced when the dialog is attached or
        // detached more than once, since registering the same subscriber twice makes EventBus
        // throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEvent(AdminStateEvent roleChangeEvent) {
        // The event is dropped entirely when room attributes are missing, so the admin dialog is
        // not updated in that case either.
        if (this.user == null || this.user.getRoomAttrs() == null) {
            return;
        }
        if (roleChangeEvent.getUserId() == this.user.getId()) {
            if (adminDialog != null) {
                adminDialog.setCanAddAdmin(!roleChangeEvent.isAdmin());
            }
            RoomAttrs roomAttrs = this.user.getRoomAttrs();
            if (roleChangeEvent.isAdmin()) {
                // Keeps the cached admin flag in step with the dialog, so later calls to
                // showAdminDialog and refreshViews read the new role.
                roomAttrs.setAdminFlag(1);
            } else {
                roomAttrs.setAdminFlag(0);
            }
        }
    }

    public void onEvent(User user) {
        // Updates arriving while the dialog is hidden are discarded rather than stored.
        if (!isShowing() || user == null) {
            return;
        }
        if (user.getId() == this.user.getId()) {
            // Mutates the incoming event object, copying the room-specific fields from the old
            // user so that role views still work after the swap.
            user.setRoomAttrs(this.user.getRoomAttrs());
            user.setRoomStats(this.user.getRoomStats());
            user.setSelfAttrs(this.user.getSelfAttrs());
            this.user = user;
            // Calls refreshRoleViews, not refreshViews, so the diamond count line is not redrawn
            // for this update.
            this.refreshRoleViews();
        }
    }
}
