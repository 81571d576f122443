/*
 * Keeps the app-wide account session as one shared instance, which init creates and getInstance
 * returns; getInstance throws until init has run. loadSettings restores the user and platform
 * state from the "com.ss.spipe_setting" preferences once, and saveSettings writes it back under
 * the same keys. Session, publish and logout work runs on worker threads that post results to a
 * MessageHandler on the main looper. handleMsg sends each result by message code to the response,
 * error and logout handlers, which update fields, persist them and notify the listener lists. The
 * request, pending and finished serials together decide when refreshSessionIfStale fetches again,
 * and static tables map action names to codes and platform indices to names, icons and labels.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.android.common.ApiThread;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.stats.ClickStats;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.platform.PlatformItem;
import com.ss.android.theme.NightModeHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives worker-thread results through handleMsg as the handler's callback. Because the handler
 * is bound to the main looper, every field change made from a posted message happens on the main
 * thread.
 */
public class SessionManager implements MessageHandler.LoadMoreListener {
    /**
     * These endpoint constants are either assigned in the static block or initialized inline with
     * buildIbUrl or buildIsubUrl, which only put a fixed host in front of the path. Inline and
     * static-block assignments run in textual order, which works because both builders are static
     * methods with no state.
     */
    public static final String FAVORITES_URL;
    public static final String COMMENTS_URL;
    public static final String NEIHAN_COMMENTS_URL;
    public static final String ALL_COMMENTS_URL;
    public static final String NEW_COMMENTS_URL;
    public static final String POST_MESSAGE_URL;
    public static final String TAB_COMMENTS_URL;
    public static final String SHARE_MESSAGE_URL;
    public static final String ITEM_ACTION_URL;
    public static final String BATCH_ACTION_URL;
    public static final String BATCH_ITEM_ACTION_URL;
    public static final String COMMENT_ACTION_URL;
    public static final String UPDATES_URL;
    public static final String APP_SHARE_URL;
    public static final String DELETE_COMMENT_URL;
    public static final String RECENT_UPDATE_URL;
    public static final String UPDATE_COUNT_URL;
    public static final String UPDATE_USER_URL;
    public static final String NOTIFICATION_COUNT_URL;
    public static final String NOTIFICATIONS_URL;
    public static final String DELETE_NOTIFICATION_URL;
    public static final String ADD_FOLLOWING_URL;
    public static final String CANCEL_FOLLOWING_URL;
    public static final String RELATION_COUNT_URL;
    public static final String NEIHAN_PROFILE_URL;
    public static final String ADD_BLOCKING_URL;
    public static final String FOLLOWING_LIST_URL = buildIbUrl("/neihan/user_relation/get_following/v1/");
    public static final String CANCEL_BLOCKING_URL;
    public static final String GET_RELATION_URL;
    public static final String ACTION_USER_URL;
    public static final String USER_BATCH_ACTION_URL;
    public static final String DELETE_UGC_URL;
    public static final String ESSAY_PROFILE_URL;
    public static final String ZONE_USER_PROFILE_URL;
    /**
     * Holds a permutation of the indices 0 to 5 of the parallel arrays below, starting with 4, the
     * "qzone_sns" slot.
     */
    public static final int[] PLATFORM_SORT_ORDER;
    /**
     * PLATFORM_NAMES, PLATFORM_ICONS and PLATFORM_LABELS share one index. For example, index 1 is
     * "qq_weibo" with the tencent icon and label.
     */
    public static final String[] PLATFORM_NAMES;
    public static final int[] PLATFORM_ICONS;
    public static final int[] PLATFORM_LABELS;
    /**
     * The array index is the action code. Slots 0, 14 and 16 are null, so those codes have no name
     * and getActionName returns null for them.
     */
    private static final String[] ACTION_NAMES;
    /**
     * Reverse map from action name to code, filled once in the static block from ACTION_NAMES.
     */
    private static final ConcurrentHashMap<String, Integer> ACTION_CODES;
    /**
     * Assigned only by the first init call. Later init calls keep the first context and app data.
     */
    private static SessionManager instance;
    public static final String RECOMMEND_LIST_URL = buildIbUrl("/neihan/user_relation/recommend_list/v1/");
    public static final String FOLLOWED_LIST_URL = buildIbUrl("/neihan/user_relation/get_followed/v1/");
    public static final String BLOCKING_LIST_URL = buildIbUrl("/neihan/user_relation/get_blocking/v1/");
    public static final String LOGIN_URL = buildIsubUrl("/2/auth/login/v2/");
    public static final String LOGOUT_URL = buildIsubUrl("/2/auth/logout/");
    public static final String SSO_CALLBACK_URL = buildIsubUrl("/2/auth/sso_callback/v2/");
    public static final String USER_INFO_URL = buildIsubUrl("/2/user/info/");
    public static final String USER_LOGOUT_URL = buildIsubUrl("/2/user/logout/");
    public static final String USER_UPDATE_V2_URL = buildIsubUrl("/2/user/update/v2/");
    public static final String MODIFY_GENDER_URL = buildIbUrl("/2/essay/zone/modify_gender/");
    public static final String USER_PROFILE_URL = buildIsubUrl("/2/user/profile/v2/");
    public static final String UPLOAD_PHOTO_URL = buildIsubUrl("/2/user/upload_photo/");
    public static final String USERBLOCK_LIST_URL = buildIbUrl("/user/block/list/");
    public static final String FOLLOWED_URL = buildIbUrl("/user/followed/");
    public static final String FOLLOWING_URL = buildIbUrl("/user/following/");
    public static final String LAST_DONGTAI_URL = buildIbUrl("/neihan/dongtai/last_new_dongtai/v1/");
    public static final String DONGTAI_LIST_URL = buildIbUrl("/neihan/dongtai/dongtai_list/v1/");
    public static final String SUGGEST_USERS_URL = buildIsubUrl("/2/relation/suggest_users/");
    public static final String PLATFORM_FRIENDS_URL = buildIsubUrl("/2/relation/platform_friends/");
    public static final String RELATION_COUNTS_URL = buildIsubUrl("/2/relation/counts/v2/");
    public static final String BLOCK_CREATE_URL = buildIbUrl("/user/block/create/");
    public static final String BLOCK_CANCEL_URL = buildIbUrl("/user/block/cancel/");
    public static final String FOLLOW_URL = buildIsubUrl("/2/relation/follow/");
    public static final String UNFOLLOW_URL = buildIsubUrl("/2/relation/unfollow/");
    public static final String INVITE_URL = buildIsubUrl("/2/relation/invite/");
    /**
     * A value of 0 means no user. loadSettings and handleSessionResponse force loggedIn to false
     * whenever the id is not positive.
     */
    private long userId = 0L;
    private boolean newUser;
    private String avatarUrl;
    private boolean verified;
    // Serial of the latest session request; compared with the pending and finished serials below.
    private int requestCount = 0;
    /**
     * Holds the serial of the request now in flight. handleMsg sets it to -1 when a response or
     * error arrives, which lets refreshSessionIfStale run again.
     */
    private int pendingRequestCount = 0;
    /**
     * Equals requestCount after a successful response, a session-expired error or clearSession.
     * refreshSessionIfStale uses this equality to choose between the 20 minute wait and the 25
     * second wait.
     */
    private int finishedRequestCount = 0;
    /**
     * Set by every requestSession call and measured against by refreshSessionIfStale.
     */
    private long lastRequestTime = 0L;
    /**
     * Holds the platform that showExpiredPlatformDialog last chose to warn about. It is set before
     * the dialog is built.
     */
    PlatformItem expiredPlatform = null;
    private long pgcMediaId = 0L;
    private String pgcAvatarUrl = "";
    private String pgcName = "";
    /**
     * Persisted under "last_show_weibo_expired_time". isWeiboExpired both reads it and moves it
     * forward.
     */
    private long lastWeiboExpiredTime = 0L;
    private String loginDupMessage;
    /**
     * orderedPlatforms and orderedPlatformsAlias are the same array, as are platforms and
     * platformsAlias. Both orders hold the same PlatformItem objects, so a flag set through one
     * order is seen through the other. The flags from encodePlatformIndex are indices into
     * orderedPlatforms, so reordering that array changes what an existing flag decodes to.
     */
    private final PlatformItem[] orderedPlatforms;
    private final PlatformItem[] platforms;
    private final PlatformItem[] platformsAlias;
    private final PlatformItem[] orderedPlatformsAlias;
    /**
     * The two weibo items returned by getSharePlatforms.
     */
    private final PlatformItem[] defaultPlatforms;
    /**
     * Makes loadSettings run only once per instance, so later calls cannot overwrite in-memory
     * state with older stored values.
     */
    private boolean settingsLoaded;
    /**
     * Listener lists. The notify methods skip null entries while iterating.
     */
    private ListenerList<LoginStateListener> loginListeners = new ListenerList<>();
    private ListenerList<LoginFailListener> loginFailListeners = new ListenerList<>();
    private ListenerList<AvatarListener> avatarListeners = new ListenerList<>();
    final Context appContext;
    final BaseAppData appConfig;
    /**
     * The ActionSource is held weakly, so it is not kept alive by this long-lived instance.
     */
    protected WeakReference<ActionSource> actionSourceRef;
    /**
     * Bound to the main looper, so worker threads can post their results here and have them
     * handled by handleMsg.
     */
    protected final MessageHandler handler = new MessageHandler(Looper.getMainLooper(), this);
    /**
     * Time stamp set when a session request starts, a response arrives or logout begins.
     */
    long lastUpdateTime = 0L;
    private boolean loggedIn = false;
    private String userName = "";
    private int gender;
    private String screenName = "";
    private String description = "";
    private int score = 0;
    private long lastUserId = 0L;

    static {
        FAVORITES_URL = buildIsubUrl("/2/data/get_favorites/");
        COMMENTS_URL = buildIsubUrl("/2/data/v4/get_comments/");
        NEIHAN_COMMENTS_URL = buildIsubUrl("/neihan/comments/");
        ALL_COMMENTS_URL = buildIbUrl("/2/article/v3/all_comments/");
        NEW_COMMENTS_URL = buildIsubUrl("/2/data/v1/get_new_comments/");
        POST_MESSAGE_URL = buildIsubUrl("/2/data/v2/post_message/");
        TAB_COMMENTS_URL = buildIsubUrl("/article/v1/tab_comments/");
        SHARE_MESSAGE_URL = buildIsubUrl("/2/data/share_message/");
        ITEM_ACTION_URL = buildIsubUrl("/2/data/item_action/");
        BATCH_ACTION_URL = buildIsubUrl("/user_data/batch_action/");
        BATCH_ITEM_ACTION_URL = buildIsubUrl("/2/data/batch_item_action/");
        COMMENT_ACTION_URL = buildIsubUrl("/2/data/comment_action/");
        UPDATES_URL = buildIsubUrl("/2/data/get_updates/");
        APP_SHARE_URL = buildIsubUrl("/2/data/v2/app_share/");
        DELETE_COMMENT_URL = buildIsubUrl("/2/data/delete_comment/");
        RECENT_UPDATE_URL = buildIsubUrl("/10/update/recent/");
        UPDATE_COUNT_URL = buildIsubUrl("/10/update/count/");
        UPDATE_USER_URL = buildIsubUrl("/14/update/user/");
        NOTIFICATION_COUNT_URL = buildIsubUrl("/2/essay/zone/notification_count/v2/");
        NOTIFICATIONS_URL = buildIsubUrl("/2/essay/zone/notifications/v3/");
        DELETE_NOTIFICATION_URL = buildIsubUrl("/neihan/user/notification/delete/");
        ADD_FOLLOWING_URL = buildIsubUrl("/neihan/user_relation/add_following/v1/");
        CANCEL_FOLLOWING_URL = buildIsubUrl("/neihan/user_relation/cancel_following/v1/");
        RELATION_COUNT_URL = buildIsubUrl("/neihan/user_relation/count/v1/");
        NEIHAN_PROFILE_URL = buildIsubUrl("/neihan/user/profile/v2/");
        ADD_BLOCKING_URL = buildIsubUrl("/neihan/user_relation/add_blocking/v1/");
        CANCEL_BLOCKING_URL = buildIsubUrl("/neihan/user_relation/cancel_blocking/v1/");
        GET_RELATION_URL = buildIsubUrl("/neihan/user_relation/get_relation/");
        ACTION_USER_URL = buildIsubUrl("/neihan/action/user/");
        USER_BATCH_ACTION_URL = buildIsubUrl("/user_data/batch_action/");
        DELETE_UGC_URL = buildIbUrl("/2/essay/ugc/delete/");
        ESSAY_PROFILE_URL = buildIbUrl("/2/essay/profile/");
        ZONE_USER_PROFILE_URL = buildIbUrl("/2/essay/zone/user/profile/");
        ACTION_NAMES = new String[]{null, "digg", "bury", "download", "repin", "unrepin", "play", "share", "comment", "dislike",
                "undislike", "share_weixin", "share_wx_moments", "share_system", null, "share_qq", null, "share_qzone",
                "like", "unlike", "enter_bar", "enter_detail"};
        ACTION_CODES = new ConcurrentHashMap<>();
        int length = ACTION_NAMES.length;
        // Starts at 1 and skips empty names, so code 0 and the gaps at 14 and 16 never enter the
        // map. For example, "share_qq" maps to 15 and "enter_detail" maps to 21.
        for (int i = 1; i < length; i++) {
            if (!StringUtils.isEmpty(ACTION_NAMES[i])) {
                ACTION_CODES.put(ACTION_NAMES[i], i);
            }
        }
        PLATFORM_SORT_ORDER = new int[]{4, 0, 1, 2, 3, 5};
        PLATFORM_NAMES = new String[]{"sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns", "qzone_sns", "weixin"};
        PLATFORM_ICONS = new int[]{R.drawable.account_icon_weibo, R.drawable.account_icon_tencent, R.drawable.account_icon_renren,
                R.drawable.account_icon_kaixin, R.drawable.account_icon_qzone, R.drawable.account_icon_weixin};
        PLATFORM_LABELS = new int[]{R.string.ss_pname_weibo, R.string.ss_pname_tencent, R.string.ss_pname_renren,
                R.string.ss_pname_kaixin, R.string.ss_pname_qzone, R.string.ss_pname_weixin};
    }

    /**
     * Keeps only the application context, so the shared instance does not hold on to an Activity.
     */
    private SessionManager(Context context, BaseAppData appdata) {
        appContext = context.getApplicationContext();
        appConfig = appdata;
        this.settingsLoaded = false;
        // Each array's order matters. The platforms order drives the login-state loops, and the
        // orderedPlatforms order drives flags, persistence and which expired dialog is shown
        // first.
        this.platforms = new PlatformItem[]{PlatformItem.MOBILE, PlatformItem.QZONE, PlatformItem.SINA_WEIBO, PlatformItem.QQ_WEIBO, PlatformItem.RENREN, PlatformItem.KAIXIN, PlatformItem.WEIXIN};
        this.platformsAlias = this.platforms;
        this.orderedPlatformsAlias = new PlatformItem[]{PlatformItem.MOBILE, PlatformItem.WEIXIN, PlatformItem.SINA_WEIBO, PlatformItem.QZONE, PlatformItem.QQ_WEIBO, PlatformItem.RENREN, PlatformItem.KAIXIN};
        this.orderedPlatforms = this.orderedPlatformsAlias;
        this.defaultPlatforms = new PlatformItem[]{PlatformItem.SINA_WEIBO, PlatformItem.QQ_WEIBO};
    }

    /**
     * Throws instead of creating the instance lazily, because creating it needs the context and
     * app data that only init receives.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return instance;
    }

    /**
     * Uses bounds-checked array lookup. For example, 7 gives "share", while 14, 0 or 22 give null.
     */
    public static String getActionName(int actionCode) {
        if (actionCode <= 0 || actionCode >= ACTION_NAMES.length) {
            return null;
        }
        return ACTION_NAMES[actionCode];
    }

    /**
     * Builds LOGIN_URL plus "?platform=" and the URI-encoded name, then appends the shared common
     * parameters.
     */
    public static String buildLoginUrl(String platform) {
        StringBuilder loginUrl = new StringBuilder(LOGIN_URL);
        loginUrl.append("?platform=").append(Uri.encode(platform));
        ListDiffUtils.appendCommonParams(loginUrl);
        return loginUrl.toString();
    }

    /**
     * Uses the server's duplicate-login message when one is set, and otherwise falls back to the
     * bind-account failure text. The "help" button receives the animation and swipe flags, and
     * showing the dialog is also logged as an event.
     */
    public static void showLoginDupAlert(Activity activity, boolean useAnim, boolean useSwipe) {
        if (activity == null) {
            return;
        }
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setTitle(R.string.tip);
        if (!StringUtils.isEmpty(getInstance().getLoginDupMessage())) {
            builder.setMessage(getInstance().getLoginDupMessage());
        } else {
            builder.setMessage(R.string.ss_states_fail_bind_account);
        }
        builder.setPositiveButton(activity.getString(R.string.label_known), new DupAlertKnownListener(activity));
        builder.setNegativeButton(activity.getString(R.string.label_need_help), new DupAlertHelpListener(activity, useAnim, useSwipe));
        builder.show();
        AppLog2.onEvent(activity, "xiangping", "login_dup_alert");
    }

    /**
     * Records the start time before starting the thread, so refreshSessionIfStale measures from
     * the moment the request began. The thread reports back through the handler with this serial
     * and platform flag.
     */
    private void requestSession(Context context, int serial, int platformFlag) {
        lastRequestTime = System.currentTimeMillis();
        new UserInfoThread(context, handler, serial, platformFlag).start();
    }

    /**
     * Repeat calls only log. They neither replace the instance nor reload any data.
     */
    public static void init(Context context, BaseAppData appData) {
        if (instance == null) {
            instance = new SessionManager(context, appData);
        }
        if (Logger.debug()) {
            Logger.d("Process",
                    " SpipeData = " + instance.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
        }
    }

    /**
     * Unlike buildLoginUrl, this adds only the encoded platform and no common parameters.
     */
    public static String buildLogoutUrl(String platform) {
        StringBuilder logoutUrl = new StringBuilder(LOGOUT_URL);
        logoutUrl.append("?platform=").append(Uri.encode(platform));
        return logoutUrl.toString();
    }

    /**
     * Returns 0 for null, unknown or out-of-range keys. For example, "like" gives 18 and "foo"
     * gives 0.
     */
    public static int getActionCode(String key) {
        Integer code;
        if (!(key == null || (code = ACTION_CODES.get(key)) == null)) {
            int codeInt = code.intValue();
            if (codeInt > 0 && codeInt < ACTION_NAMES.length) {
                return codeInt;
            }
        }
        return 0;
    }

    /**
     * A flag of 0 means no platform, because every valid flag has bit 0x80 set.
     */
    private void refreshSession(Context context, int serial) {
        requestSession(context, serial, 0);
    }

    private static String buildIbUrl(String address) {
        return "http://ib.service.example" + address;
    }

    private static String buildIsubUrl(String address) {
        return "http://isub.service.example" + address;
    }

    /**
     * Runs only from setAvatarUrl. A listener that removes itself during the loop depends on how
     * ListenerList iterates.
     */
    private void notifyAvatarUrlChanged(String url) {
        for (AvatarListener listener : avatarListeners) {
            if (listener != null) {
                listener.onAvatarChanged(url);
            }
        }
    }

    // Packs the platform's index in orderedPlatforms into the low bits, with 0x80 marking a valid index.
    int encodePlatformIndex(boolean runtimeCall, String platform) {
        // Only the low four bits keep the index, so only positions 0 to 15 can be encoded. For
        // example, the item at index 2 of orderedPlatforms gives 2 | 0x80 = 130. A name that is
        // not found, an empty name, or runtimeCall false all give 0.
        int flag = 0;
        if (runtimeCall && !StringUtils.isEmpty(platform)) {
            int index = -1;
            for (int i = 0; i < orderedPlatforms.length; i++) {
                if (orderedPlatforms[i].name.equals(platform)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                flag = index & 0xf | 0x80;
            }
        }
        return flag;
    }

    /**
     * Decodes the flag with getPlatformByFlag. It returns the app's about intent only when the
     * flag names a weibo platform the current user has bound, and null in every other case,
     * including a flag of 0.
     */
    public Intent getPlatformIntent(Context context, int platformIndex) {
        if (platformIndex > 0) {
            PlatformItem item = getPlatformByFlag(platformIndex);
            if (item == null || !isWeiboPlatform(item.name) || !isPlatformBound(item.name)) {
                return null;
            }
            return appConfig.createAboutIntent(context);
        }
        return null;
    }

    /**
     * Does nothing while the latest serial is already pending. For a finished serial it refreshes
     * only when more than 1,200,000 ms (20 minutes) have passed since the last request; for an
     * unfinished one, after 25,000 ms. For example, a finished serial last requested 30 minutes
     * ago is refreshed, while an unfinished one requested 10 seconds ago is not. Auth screens and
     * an offline device always skip the refresh.
     */
    public void refreshSessionIfStale(Activity page) {
        if (this.requestCount != this.pendingRequestCount) {
            long now = System.currentTimeMillis();
            if (((this.requestCount == this.finishedRequestCount || now - this.lastRequestTime <= 25000L) && (this.requestCount != this.finishedRequestCount || now - this.lastRequestTime <= 1200000L)) || (page instanceof AuthorizeActivity) || (page instanceof AuthActivity) || !NetworkUtils.isNetworkAvailable(page)) {
                return;
            }
            // Marks the serial as pending before starting the request, so a second resume cannot
            // start a duplicate request.
            this.pendingRequestCount = this.requestCount;
            refreshSession(page, this.pendingRequestCount);
        }
    }

    /**
     * Without the flag or a platform name, this goes straight to the login screen. Otherwise it
     * asks first and logs the auth event. The dialog is not shown on a finishing activity, so that
     * showing it cannot fail.
     */
    public void showAuthDialog(Activity activity, boolean showWhenLogin, String platform) {
        if (!showWhenLogin || StringUtils.isEmpty(platform)) {
            promptLogin(activity);
            return;
        }
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setMessage(R.string.login_tip);
        builder.setPositiveButton(R.string.go_to_login_tip, new AuthDialogLoginListener(this, activity, platform));
        builder.setNegativeButton(R.string.label_cancel, new AuthDialogCancelListener(this, activity, platform));
        AppLog2.onEvent(activity, "auth", platform);
        builder.setCancelable(true);
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Reuses the current pending serial and does not advance requestCount, so this request does
     * not affect the staleness tracking.
     */
    public void refreshUserInfo(Context context) {
        requestSession(context, pendingRequestCount, 0);
    }

    /**
     * Marks the platform as shown and persists that before the share request starts, so the shown
     * state survives even if the request fails.
     */
    public void shareAppUponAuth(Context context, PlatformItem platform) {
        platform.showed = true;
        saveSettings(context);
        StringBuilder builder = new StringBuilder(APP_SHARE_URL);
        builder.append("?platform=").append(platform.name);
        String url = builder.toString();
        new ShareAppThread(this, "ShareAppUponAuth", ApiThread.Priority.LOW, url).start();
    }

    /**
     * Reports failure through the fail listeners without starting any request: code 107 when the
     * platform is empty, and 105 when no user is logged in.
     */
    public void sendUserInfoRequest(Context activity, String platform) {
        if (StringUtils.isEmpty(platform)) {
            notifyLoginFailed(false, 107, null);
        } else if (!this.loggedIn) {
            notifyLoginFailed(false, 105, null);
        } else {
            new UpdateUserNameThread(activity, this.handler, platform, 0, 1).start();
        }
    }

    /**
     * Sends under the current requestCount without incrementing it. The platform flag travels with
     * the request, so the response can refer back to the platform.
     */
    public void sendPublishRequest(Context context, String platform, String text) {
        int flag = encodePlatformIndex(true, platform);
        new UserInfoThread(context, handler, requestCount, platform, text, flag).start();
    }

    /**
     * Works like sendPublishRequest but carries bind credentials. The worker thread owns the user
     * and password once started.
     */
    public void sendBindRequest(Context context, String platform, String type, String user, String password) {
        int flag = encodePlatformIndex(true, platform);
        new UserInfoThread(context, handler, requestCount, platform, type, user, password, flag).start();
    }

    /**
     * Merges a session result into the fields and sets dirty for any change, so preferences are
     * written only when something differs. Listeners are always notified, with success and a
     * reason code.
     */
    public void handleSessionResponse(Message message) {
        boolean dirty = false;
        boolean success = true;
        lastUpdateTime = System.currentTimeMillis();
        int reason = R.string.ss_states_fail_unknown;
        // Any object other than UserInfo, including null, counts as a failure and leaves the state
        // untouched.
        if (!(message.obj instanceof UserInfoThread.UserInfo)) {
            success = false;
        } else {
            UserInfoThread.UserInfo result = (UserInfoThread.UserInfo) message.obj;
            long newUserId = result.userId;
            // A non-positive user id from the server means logged out. The local profile is wiped
            // only if it was logged in, so repeated failures cause no writes.
            if (newUserId <= 0L) {
                if (loggedIn) {
                    loggedIn = false;
                    userId = 0L;
                    userName = "";
                    gender = 0;
                    screenName = "";
                    avatarUrl = "";
                    description = "";
                    score = 0;
                    verified = false;
                    dirty = true;
                }
                success = false;
            } else {
                // Remembers whether this is a fresh login before loggedIn changes, because the
                // platform loop below resets the selections only on a fresh login.
                boolean wasLoggedIn = loggedIn;
                if (!loggedIn) {
                    loggedIn = true;
                    try {
                        // Flushes the WebView cookies once when a login begins. Any error is
                        // ignored, so a cookie problem cannot block the login.
                        CookieSyncManager.getInstance().sync();
                    } catch (Throwable e) {
                    }
                    dirty = true;
                }
                if (userId != newUserId) {
                    userId = newUserId;
                    // Keeps the analytics user id in step with the session's user id.
                    AppLog.setUserId(userId);
                    dirty = true;
                }
                if (!StringUtils.equal(userName, result.userName)) {
                    userName = result.userName;
                    dirty = true;
                }
                if (!StringUtils.equal(screenName, result.screenName)) {
                    screenName = result.screenName;
                    dirty = true;
                }
                if (gender != result.gender) {
                    gender = result.gender;
                    dirty = true;
                }
                if (!StringUtils.equal(description, result.description)) {
                    description = result.description;
                    dirty = true;
                }
                if (!StringUtils.equal(avatarUrl, result.avatarUrl)) {
                    avatarUrl = result.avatarUrl;
                    dirty = true;
                }
                if (verified != result.isVerified) {
                    verified = result.isVerified;
                    dirty = true;
                }
                if (!StringUtils.equal(pgcAvatarUrl, result.pgcAvatarUrl)) {
                    pgcAvatarUrl = result.pgcAvatarUrl;
                    dirty = true;
                }
                if (!StringUtils.equal(pgcName, result.pgcName)) {
                    pgcName = result.pgcName;
                    dirty = true;
                }
                if (pgcMediaId != result.pgcMediaId) {
                    pgcMediaId = result.pgcMediaId;
                    dirty = true;
                }
                if (score != result.score) {
                    score = result.score;
                    dirty = true;
                }
                // Not marked dirty, because saveSettings does not persist this flag.
                newUser = result.isNewUser;
                for (PlatformItem item : this.platforms) {
                    // Every platform starts unbound, so a platform missing from the result's
                    // platformMap ends up unbound.
                    item.isLogin = false;
                    // On a fresh login, selections left from an earlier account are cleared before
                    // the server's bound platforms are applied.
                    if (!wasLoggedIn) {
                        if (item.selected || item.publishSelected) {
                            dirty = true;
                        }
                        item.selected = false;
                        item.publishSelected = false;
                    }
                    // Copies token expiry, nickname, avatar and uid from the server's entry into
                    // the shared item, so callers holding the item see the new values.
                    PlatformItem platform = result.platformMap.get(item.name);
                    if (platform != null) {
                        item.isLogin = true;
                        item.expireAt = platform.expireAt;
                        item.expiresIn = platform.expiresIn;
                        item.nickname = platform.nickname;
                        item.avatarUrl = platform.avatarUrl;
                        item.platformUid = platform.platformUid;
                        if (!wasLoggedIn) {
                            if (!item.selected || !item.publishSelected) {
                                dirty = true;
                            }
                            // On a fresh login, every bound platform except "qzone_sns" is
                            // selected for sharing and publishing.
                            if (!"qzone_sns".equals(item.name)) {
                                item.selected = true;
                                item.publishSelected = true;
                            }
                        }
                        // Clears the expiry-notice time, so a freshly confirmed binding will be
                        // warned about again the next time it expires.
                        item.expireNotifyTime = -1L;
                    }
                }
                loggedIn = true;
                // On success, the reason passed to listeners is the message's arg1 rather than the
                // unknown-failure string.
                reason = message.arg1;
            }
        }
        // Saving to appContext rather than the caller's context lets this run from a handler
        // message.
        if (dirty) {
            saveSettings(appContext);
        }
        notifyLoginResult(success, reason);
    }

    public void addLoginStateListener(LoginStateListener listener) {
        loginListeners.add(listener);
    }

    public void addAvatarListener(AvatarListener listener) {
        avatarListeners.add(listener);
    }

    public void addLoginFailListener(LoginFailListener listener) {
        loginFailListeners.add(listener);
    }

    /**
     * Takes a comma-separated list of platform names. It walks orderedPlatforms, so the first
     * matching platform in that order wins, and it shows at most one dialog per call.
     */
    public void showExpiredPlatformDialog(String platforms, Context activity) {
        if (StringUtils.isEmpty(platforms) || activity == null) {
            return;
        }
        String[] platformArray = platforms.split(",");
        if (platformArray != null) {
            for (PlatformItem item : this.orderedPlatforms) {
                boolean show = false;
                for (String platform : platformArray) {
                    if (item.name.equals(platform)) {
                        if ("sina_weibo".equals(item.name)) {
                            // Weibo uses the global time limit in isWeiboExpired, which also
                            // resets that time when it returns true.
                            if (isWeiboExpired()) {
                                show = true;
                                this.expiredPlatform = item;
                            }
                        } else if (item.expireNotifyTime == -1L || System.currentTimeMillis() - item.expireNotifyTime > 1296000000L) {
                            show = true;
                            this.expiredPlatform = item;
                        }
                        if (show) {
                            break;
                        }
                    }
                }
                if (show && appContext != null) {
                    String name = appContext.getString(item.labelRes);
                    AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
                    builder.setPositiveButton(R.string.expire_platform_dlg_ok, new ExpiredPlatformConfirmListener(this, activity));
                    builder.setNegativeButton(R.string.expire_platform_dlg_cancel, new ExpiredPlatformCancelListener(this));
                    builder.setMessage(String.format(activity.getString(R.string.expire_platform_dlg_content), name));
                    // Both paths return, so a failure to show the dialog, for example on a
                    // destroyed window, ends the call quietly instead of trying the next platform.
                    try {
                        builder.show();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Informs the app configuration first, then the click stats, then each registered listener,
     * all with the same success flag and reason.
     */
    void notifyLoginResult(boolean success, int reason) {
        appConfig.onAccountRefresh(success, reason);
        ClickStats.onAccountChanged(BaseAppData.sTypeMine, BaseAppData.sTypeMine);
        for (LoginStateListener listener : loginListeners) {
            if (listener != null) {
                listener.onAccountRefresh(success, reason);
            }
        }
    }

    /**
     * Also carries successful user-name updates: handleMsg calls it with true for those.
     */
    void notifyLoginFailed(boolean success, int errorCode, String message) {
        for (LoginFailListener listener : loginFailListeners) {
            if (listener != null) {
                listener.onUserUpdate(success, errorCode, message);
            }
        }
    }

    /**
     * Reports whether a result is an auth callback asking to switch accounts. That requires a
     * non-zero resultCode, a "callback" extra with a scheme starting "snssdk", and an "error_name"
     * query value of "connect_switch". A parse error returns false.
     */
    public boolean isAuthCallback(int resultCode, Intent data) {
        if (resultCode == 0 || data == null) {
            return false;
        }
        Bundle extras = data.getExtras();
        if (extras == null || !extras.containsKey("callback")) {
            return false;
        }
        String callback = extras.getString("callback");
        try {
            Uri uri = Uri.parse(callback);
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.startsWith("snssdk")) {
                return false;
            }
            if (!"connect_switch".equals(uri.getQueryParameter("error_name"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs a non-empty "session_key" in the callback URI. Without one, the server's
     * "error_description" is shown as a toast when present, and the result is false.
     */
    public boolean handleAuthCallback(Context page, int resultCode, Intent data) {
        if (resultCode == 0 || data == null) {
            return false;
        }
        Bundle extras = data.getExtras();
        if (extras == null || !extras.containsKey("callback")) {
            return false;
        }
        String callback = extras.getString("callback");
        String platform = extras.getString("platform");
        Logger.d("snssdk", "callback received");
        try {
            Uri uri = Uri.parse(callback);
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.startsWith("snssdk")) {
                return false;
            }
            String session = uri.getQueryParameter("session_key");
            if (session == null || session.length() == 0) {
                String error = uri.getQueryParameter("error_description");
                if (error != null) {
                    ToastUtils.showToast(page, R.drawable.close_popup_textpage, error);
                }
                return false;
            }
            // Passes the platform as a flag only when "new_platform" is "1". Otherwise the flag is
            // 0 and the new session is not tied to any platform.
            startSession(page, encodePlatformIndex("1".equals(uri.getQueryParameter("new_platform")), platform));
            return true;
        } catch (Exception ex) {
            Logger.d("snssdk", "exception when parsing callback url");
            return false;
        }
    }

    /**
     * Returns an empty array when logged out. With onlyBound false it returns this instance's own
     * defaultPlatforms array rather than a copy.
     */
    public PlatformItem[] getSharePlatforms(boolean onlyBound) {
        if (!loggedIn) {
            return new PlatformItem[0];
        }
        if (onlyBound) {
            List<PlatformItem> list = new ArrayList<>();
            for (PlatformItem item : this.defaultPlatforms) {
                if (item.isLogin) {
                    list.add(item);
                }
            }
            return list.toArray(new PlatformItem[list.size()]);
        }
        return this.defaultPlatforms;
    }

    /**
     * Advances the serial and marks it pending, so refreshSessionIfStale will not start another
     * request while this one runs. The new serial is returned to the caller.
     */
    int startSession(Context context, int platformFlag) {
        this.lastUpdateTime = System.currentTimeMillis();
        this.requestCount++;
        this.pendingRequestCount = this.requestCount;
        requestSession(context, this.pendingRequestCount, platformFlag);
        return this.pendingRequestCount;
    }

    /**
     * Inverts encodePlatformIndex. For example, 130 gives index 2, while 2, which lacks bit 0x80,
     * gives null, as does any index beyond the array.
     */
    public PlatformItem getPlatformByFlag(int flagIndex) {
        if ((flagIndex & 0x80) != 0) {
            int index = flagIndex & 0xf;
            if (index >= 0 && index < this.orderedPlatforms.length) {
                return this.orderedPlatforms[index];
            }
        }
        return null;
    }

    /**
     * Shows the go-to-login toast and then opens LoginActivity.
     */
    public void promptLogin(Activity activity) {
        ToastUtils.showToast(activity, R.drawable.doneicon_popup_textpage, R.string.toast_goto_login);
        startLoginActivity(activity);
    }

    public void loadSettings(Context context) {
        if (settingsLoaded) {
            return;
        }
        settingsLoaded = true;
        // Mode 0 is Context.MODE_PRIVATE. saveSettings, setScore and this method must all use the
        // same file name.
        SharedPreferences prefs = context.getSharedPreferences("com.ss.spipe_setting", 0);
        loggedIn = prefs.getBoolean("is_login", false);
        userId = prefs.getLong("user_id", 0L);
        userName = prefs.getString("user_name", "");
        gender = prefs.getInt("user_gender", 0);
        screenName = prefs.getString("screen_name", "");
        verified = prefs.getBoolean("user_verified", false);
        avatarUrl = prefs.getString("avatar_url", "");
        description = prefs.getString("user_description", "");
        score = prefs.getInt("user_score", 0);
        lastWeiboExpiredTime = prefs.getLong("last_show_weibo_expired_time", 0L);
        // Stored values that disagree are made consistent: a login without a positive id is
        // dropped, and an id without a login is zeroed.
        if (loggedIn && userId <= 0L) {
            loggedIn = false;
            userId = 0L;
        } else if (!loggedIn && userId > 0L) {
            userId = 0L;
        }
        // Leaves requestCount above both the pending and finished serials, which stay 0.
        // lastRequestTime is also 0, so the first refreshSessionIfStale call sees an unfinished
        // serial older than 25 seconds and fetches the session.
        requestCount++;
        try {
            HashMap<String, String> map = new HashMap<>();
            String platformNames = prefs.getString("platforms", null);
            String selectedNames = prefs.getString("publish_selected_platforms", null);
            String expireNames = prefs.getString("expire_platforms", null);
            JSONObject expireJson;
            // A missing expiry record becomes an empty JSON object, so the lookups below find
            // nothing rather than failing.
            if (StringUtils.isEmpty(expireNames)) {
                expireJson = new JSONObject();
            } else {
                expireJson = new JSONObject(expireNames);
            }
            // Expiry notice times are read only when some platform names were stored. isNull also
            // holds for missing keys, so those platforms keep their current time.
            if (!StringUtils.isEmpty(platformNames)) {
                String[] names = platformNames.split(",");
                if (names != null && names.length > 0) {
                    for (String name : names) {
                        map.put(name, name);
                    }
                    for (PlatformItem item : this.orderedPlatforms) {
                        if (map.containsKey(item.name)) {
                            item.selected = true;
                        }
                        if (!expireJson.isNull(item.name)) {
                            item.expireNotifyTime = expireJson.optLong(item.name, -1L);
                        }
                    }
                }
            }
            // The same map is reused for the publish selections, so it must be emptied first or
            // earlier names would leak into this set.
            map.clear();
            if (!StringUtils.isEmpty(selectedNames)) {
                String[] names = selectedNames.split(",");
                if (names != null && names.length > 0) {
                    for (String name : names) {
                        map.put(name, name);
                    }
                    for (PlatformItem item : this.orderedPlatforms) {
                        if (map.containsKey(item.name)) {
                            item.publishSelected = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("snssdk", "load selection exception: " + e);
        }
        // Kept in its own try, so a bad "showed_platforms" value cannot undo the selections that
        // were already loaded.
        try {
            HashMap<String, String> map = new HashMap<>();
            String showedNames = prefs.getString("showed_platforms", null);
            if (!StringUtils.isEmpty(showedNames)) {
                String[] names = showedNames.split(",");
                if (names != null && names.length > 0) {
                    for (String name : names) {
                        map.put(name, null);
                    }
                    for (PlatformItem item : this.orderedPlatforms) {
                        if (map.containsKey(item.name)) {
                            item.showed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("snssdk", "load showed platform exception: " + e);
        }
        // Binding state is never restored from storage. Only a session response sets isLogin
        // again.
        for (int i = 0; i < platforms.length; i++) {
            platforms[i].isLogin = false;
        }
        String session = prefs.getString("session", null);
        Logger.d("snssdk", "loadSession");
        if (!StringUtils.isEmpty(session)) {
            // Moves a session stored by older versions into a cookie.
            CookieManager cookieManager = CookieManager.getInstance();
            // Writes the legacy session id as a cookie valid for 2,592,000,000 ms (30 days).
            // Max-Age is 2,591,999 seconds, one second shorter. The stored key is then removed, so
            // this migration runs only once.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(System.currentTimeMillis() + 2592000000L);
            StringBuilder builder = new StringBuilder();
            builder.append("sessionid=").append(session);
            builder.append("; Domain=").append(".service.example");
            builder.append("; expires=").append(format.format(date));
            builder.append("; Max-Age=").append(2591999);
            builder.append("; Path=/");
            cookieManager.setCookie("http://i.service.example/", builder.toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("session");
            SharedPrefsEditorCompat.apply(editor);
        }
        // Tells analytics which user is active as soon as a stored id is restored.
        if (userId > 0L) {
            AppLog.setUserId(userId);
        }
    }

    /**
     * Maps the worker's error code to a message resource. Unknown codes fall back to the
     * unknown-failure text, and listeners are always told of a failure.
     */
    protected void handleSessionError(Message message) {
        int errorCode = message.arg1;
        message.getData();
        int messageRes = R.string.ss_states_fail_unknown;
        switch (errorCode) {
            case 12:
                messageRes = R.string.ss_states_fail_no_connection;
                break;
            case 14:
                messageRes = R.string.ss_states_fail_network_timeout;
                break;
            case 15:
                messageRes = R.string.ss_states_fail_network_error;
                break;
            case 18:
                messageRes = R.string.ss_states_fail_unknown;
                break;
            case 105:
                // Code 105 marks the serial as finished and wipes the session quietly; the expiry
                // notice is sent by notifyLoginResult below.
                this.finishedRequestCount = this.requestCount;
                messageRes = R.string.ss_states_fail_session_expire;
                clearSession(false);
                break;
            case 111:
                messageRes = R.string.ss_states_fail_bind_account;
                break;
            default:
                break;
        }
        notifyLoginResult(false, messageRes);
    }

    public void removeLoginStateListener(LoginStateListener listener) {
        loginListeners.remove(listener);
    }

    public void removeLoginFailListener(LoginFailListener listener) {
        loginFailListeners.remove(listener);
    }

    /**
     * Acts only if a user is logged in. It sets all three serials equal, so refreshSessionIfStale
     * sees the serial as pending and will not refresh until handleMsg changes the pending serial.
     */
    void clearSession(boolean notify) {
        if (loggedIn) {
            loggedIn = false;
            userId = 0L;
            AppLog.setUserId(userId);
            userName = "";
            gender = 0;
            screenName = "";
            avatarUrl = "";
            description = "";
            score = 0;
            verified = false;
            this.requestCount++;
            this.pendingRequestCount = this.requestCount;
            this.finishedRequestCount = this.requestCount;
            for (PlatformItem platform : this.orderedPlatforms) {
                platform.isLogin = false;
            }
            // Sends a local "session_expire" broadcast before persisting the cleared state.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("session_expire"));
            saveSettings(appContext);
        }
        if (notify) {
            // Message 1000 with arg1 0 makes handleMsg report success to the login listeners after
            // this call returns.
            this.handler.sendEmptyMessage(1000);
        }
    }

    public PlatformItem[] getOrderedPlatforms() {
        return orderedPlatforms;
    }

    /**
     * Codes 12, 14 and 15 map to the no-connection, timeout and network-error logout texts. Any
     * other code maps to the unknown logout failure.
     */
    void handleLogoutError(int errorCode) {
        int reason;
        switch (errorCode) {
            case 12:
                reason = R.string.ss_logout_fail_no_connection;
                break;
            case 14:
                reason = R.string.ss_logout_fail_network_timeout;
                break;
            case 15:
                reason = R.string.ss_logout_fail_network_error;
                break;
            default:
                reason = R.string.ss_logout_fail_unknown;
                break;
        }
        notifyLoginResult(false, reason);
    }

    /**
     * Always starts the login screen with both the swipe and animation extras set to true.
     */
    public void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("use_swipe", true);
        intent.putExtra("use_anim", true);
        activity.startActivity(intent);
    }

    /**
     * Writes each set of names as a comma-separated list in orderedPlatforms order. Selections are
     * saved only for bound platforms. For example, if the second and third items are bound and
     * selected, "platforms" holds their two names joined by a comma.
     */
    public void saveSettings(Context context) {
        StringBuilder selected = new StringBuilder();
        boolean first = true;
        for (PlatformItem item : this.orderedPlatforms) {
            if (item.isLogin && item.selected) {
                if (!first) {
                    selected.append(",");
                }
                selected.append(item.name);
                first = false;
            }
        }
        String platformNames = selected.toString();
        StringBuilder publishSelected = new StringBuilder();
        first = true;
        for (PlatformItem item : this.orderedPlatforms) {
            if (item.isLogin && item.publishSelected) {
                if (!first) {
                    publishSelected.append(",");
                }
                publishSelected.append(item.name);
                first = false;
            }
        }
        String publishNames = publishSelected.toString();
        StringBuilder showed = new StringBuilder();
        first = true;
        for (PlatformItem item : this.orderedPlatforms) {
            if (item.showed) {
                if (!first) {
                    showed.append(",");
                }
                showed.append(item.name);
                first = false;
            }
        }
        String showedNames = showed.toString();
        JSONObject expireJson = new JSONObject();
        for (PlatformItem item : this.orderedPlatforms) {
            // Only positive notice times are stored. Because of this, -1 and 0 are read back as
            // missing keys by loadSettings.
            if (item.expireNotifyTime > 0L) {
                try {
                    expireJson.put(item.name, item.expireNotifyTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("com.ss.spipe_setting", 0).edit();
        editor.putString("platforms", platformNames);
        editor.putString("publish_selected_platforms", publishNames);
        editor.putString("expire_platforms", expireJson.toString());
        editor.putString("showed_platforms", showedNames);
        // Removes the legacy session key on every save, so a migrated session cannot come back.
        editor.remove("session");
        editor.putBoolean("is_login", loggedIn);
        editor.putLong("user_id", userId);
        editor.putString("user_name", userName);
        editor.putInt("user_gender", gender);
        editor.putString("screen_name", screenName);
        editor.putBoolean("user_verified", verified);
        editor.putString("avatar_url", avatarUrl);
        editor.putString("user_description", description);
        editor.putInt("user_score", score);
        editor.putLong("pgc_mediaid", pgcMediaId);
        editor.putString("pgc_avatar_url", pgcAvatarUrl);
        editor.putString("pgc_name", pgcName);
        editor.putLong("last_show_weibo_expired_time", lastWeiboExpiredTime);
        SharedPrefsEditorCompat.apply(editor);
    }

    public PlatformItem[] getDefaultPlatforms() {
        return defaultPlatforms;
    }

    public ActionSource getActionSource() {
        if (actionSourceRef != null) {
            return actionSourceRef.get();
        }
        return null;
    }

    /** The item a comment screen about to open is for (held weakly: the opener keeps it). */
    public void setActionSource(ActionSource source) {
        actionSourceRef = source == null ? null : new WeakReference<>(source);
    }

    /**
     * Ignores values outside 0 to 2. The value stays in memory only until the next saveSettings
     * call.
     */
    public void setGender(int gender) {
        if (gender >= 0 && gender <= 2) {
            this.gender = gender;
        }
    }

    public boolean isWeiboPlatform(String platform) {
        if (!"sina_weibo".equals(platform) && !"qq_weibo".equals(platform)) {
            return false;
        }
        return true;
    }

    /**
     * Stamps lastUpdateTime and starts the logout worker at high priority.
     */
    public void logout() {
        lastUpdateTime = System.currentTimeMillis();
        new LogoutThread(this, "LogoutThread", ApiThread.Priority.HIGH).start();
    }

    /**
     * Persists the score right away, unlike the other setters.
     */
    public void setScore(int score) {
        this.score = score;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("com.ss.spipe_setting", 0).edit();
        editor.putInt("user_score", this.score);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Requires both a logged-in user and a bound item with that name, searched in platforms order.
     */
    public boolean isPlatformBound(String platform) {
        if (loggedIn && !StringUtils.isEmpty(platform)) {
            for (PlatformItem item : platforms) {
                if (item.isLogin && item.name.equals(platform)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes a blocking GET request to USER_LOGOUT_URL. A JSON reply whose "message" is "success"
     * posts 1017, which clears the login. Any other reply posts 1018 with code 18, and an
     * exception posts 1018 with the code ListDiffUtils derives from it.
     */
    void validateSession() {
        int errorCode = 18;
        try {
            String response = NetworkUtils.executeGet(1024, new StringBuilder(SessionManager.USER_LOGOUT_URL).toString());
            if (!StringUtils.isEmpty(response) && "success".equals(new JSONObject(response).getString("message"))) {
                this.handler.sendEmptyMessage(1017);
                return;
            }
        } catch (Throwable e) {
            errorCode = ListDiffUtils.checkApiException(appContext, e);
        }
        Message message = this.handler.obtainMessage(1018);
        message.arg1 = errorCode;
        this.handler.sendMessage(message);
    }

    /**
     * Matches by exact name against orderedPlatforms, whether or not the platform is bound.
     */
    public boolean hasPlatform(String name) {
        for (PlatformItem item : this.orderedPlatforms) {
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void clearLoginState() {
        // Clears the session and then posts the success notice through message 1000.
        clearSession(true);
    }

    /**
     * Updates the avatar in memory and notifies avatar listeners. It is not persisted until the
     * next saveSettings call.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        notifyAvatarUrlChanged(this.avatarUrl);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reports true when the user is logged in and at least one platform is bound.
     */
    public boolean hasBoundPlatform() {
        if (loggedIn) {
            for (PlatformItem item : this.orderedPlatforms) {
                if (item.isLogin) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void handleMsg(Message message) {
        switch (message.what) {
            case 1000:
                // A positive arg1 is passed on as the failure reason. Otherwise listeners get a
                // success with reason 0.
                if (message.arg1 > 0) {
                    notifyLoginResult(false, message.arg1);
                    return;
                }
                notifyLoginResult(true, 0);
                return;
            case 1001:
                // Marks the latest serial as finished and clears the pending one before merging
                // the response, so later staleness checks use the 20 minute wait.
                this.finishedRequestCount = this.requestCount;
                this.pendingRequestCount = -1;
                handleSessionResponse(message);
                return;
            case 1002:
                // Clears the pending serial but leaves finished unchanged, so
                // refreshSessionIfStale retries after 25 seconds.
                this.pendingRequestCount = -1;
                handleSessionError(message);
                return;
            case 1007:
                // A new name from the worker replaces both the user name and the screen name.
                // Success is reported even when no name came back.
                if (message.obj instanceof String) {
                    String extra = (String) message.obj;
                    this.userName = extra;
                    this.screenName = extra;
                }
                notifyLoginFailed(true, 0, null);
                return;
            case 1008: {
                String extra = null;
                // Passes on the worker's error code and optional message text to the fail
                // listeners.
                if (message.obj instanceof String) {
                    extra = (String) message.obj;
                }
                notifyLoginFailed(false, message.arg1, extra);
                return;
            }
            case 1017:
                // Comes from validateSession's successful logout check.
                clearLoginState();
                return;
            case 1018:
                // Carries the error code set by validateSession.
                handleLogoutError(message.arg1);
                return;
            default:
                return;
        }
    }

    public boolean isLogin() {
        return loggedIn;
    }

    /**
     * Returns the same flag as isLogin.
     */
    public boolean isActive() {
        return loggedIn;
    }

    /**
     * Lets each resumed activity trigger a session refresh when the stored session is stale.
     */
    public void onActivityResumed(Activity activity) {
        refreshSessionIfStale(activity);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserName() {
        return userName;
    }

    public int getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public int getScore() {
        return score;
    }

    public long getUserId() {
        return userId;
    }

    public String getLoginDupMessage() {
        return loginDupMessage;
    }

    /**
     * The notice period from BaseAppData is in days and is converted to milliseconds; 3 days, for
     * example, is 259,200,000 ms. A true result resets the time, so this returns true at most once
     * per period. The new time is kept in memory until saveSettings stores it.
     */
    public boolean isWeiboExpired() {
        boolean expired;
        if (System.currentTimeMillis() - this.lastWeiboExpiredTime > BaseAppData.getInstance().getNotifyPlatformExpiredPeriod() * 24L * 60 * 60 * 1000) {
            expired = true;
        } else {
            expired = false;
        }
        if (expired) {
            this.lastWeiboExpiredTime = System.currentTimeMillis();
        }
        return expired;
    }
}
