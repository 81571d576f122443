/*
 * Holds the app-wide settings and runtime state as one process singleton, registered once through
 * setAppData and read back through getInstance or inst. Settings are read from the "app_setting"
 * SharedPreferences by loadData, refreshed from the server by SettingsFetcher results that reach
 * handleMsg and are applied by parseAppSettings, and written back by saveData through
 * saveSettings; user setting changes go the other way through syncSettingsToServer. A
 * MessageHandler bound to the main looper carries the results of background work (settings fetch
 * and upload, white-list download, push setup, message ids) into handleMsg, so most instance
 * fields change on the main thread. Activity resume and pause callbacks track foreground time,
 * start settings checks at most hourly and save dirty settings, while static switches for push,
 * network and checkbox state are loaded lazily from preferences under the class lock.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.AppInfo;
import com.ss.android.common.JsonUtils;
import com.ss.android.common.ShutPushType;
import com.ss.android.common.activity.ActivityCallbacks;
import com.ss.android.common.activity.TrackableActivity;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.AppLogSession;
import com.ss.android.common.location.LocationHelper;
import com.ss.android.common.monitor.ActivityTracker;
import com.ss.android.common.stats.ClickStats;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.update.SSUpdateChecker;
import com.ss.android.common.update.UpdateChecker;
import com.ss.android.common.update.UpdateManager;
import com.ss.android.common.util.AppConfigUtils;
import com.ss.android.common.util.AsyncTaskUtils;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.MessageIdSet;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.OrientationUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UiUtils;
import com.ss.android.download.DownloadManager;
import com.ss.android.newmedia.ad.AdCache;
import com.ss.android.newmedia.ad.AdManager;
import com.ss.android.newmedia.app.AdCoverItem;
import com.ss.android.newmedia.app.JsBridge;
import com.ss.android.newmedia.app.WebViewFlags;
import com.ss.android.newmedia.app.WebViewTweaks;
import com.ss.android.newmedia.data.AdsAppBaseActivity;
import com.ss.android.newmedia.data.ReportItem;
import com.ss.android.newmedia.handler.SettingsFetcher;
import com.ss.android.newmedia.handler.SettingsUploader;
import com.ss.android.newmedia.handler.WhiteListLoader;
import com.ss.android.newmedia.message.PushHelper;
import com.ss.android.newmedia.message.PushManager;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.ItemKey;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.activity.DefaultFragment;
import com.ss.android.sdk.activity.LoginFragment;
import com.ss.android.sdk.activity.PushSettingsFragment;
import com.ss.android.sdk.activity.ResumeGuard;
import com.ss.android.sdk.activity.SettingsFragment;
import com.ss.android.sdk.activity.report.ReportMenu;
import com.ss.android.sdk.app.ActionManager;
import com.ss.android.sdk.app.ActivityListener;
import com.ss.android.sdk.app.AdItem;
import com.ss.android.sdk.app.CommentData;
import com.ss.android.sdk.app.EmojiFilter;
import com.ss.android.sdk.app.ItemDataProvider;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.platform.PlatformItem;
import com.ss.android.theme.NightModeHelper;
import com.ss.android.theme.NightModeManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the activity, app-log, update-listener, handler and login callback at once;
 * the handler built below passes this instance as its listener, and its messages arrive in
 * handleMsg on the main looper.
 */
public class BaseAppData implements ActivityCallbacks.AppStateCallback, ActivityCallbacks.EventCallback,
        ActivityCallbacks.ResultCallback, AppLog.EventListener, AppLog.ConfigListener, UpdateManager.UpdateListener,
        MessageHandler.LoadMoreListener, LoginStateListener {

    /**
     * Fired by notifySettingsListeners, which setFirstSettingFlag, setSecondSettingFlag and
     * onSettingsPrepared call; null entries in the list are skipped.
     */
    public interface SettingsChangeListener {
        void onSettingsChanged();
    }

    /**
     * notifyCacheListeners passes cacheCalcCount as requestNum and getTotalCacheSize() as
     * totalSize, so a listener can tell which request a result belongs to.
     */
    public interface CacheSizeListener {
        void onCacheSizeCalculated(int requestNum, long totalSize);
    }

    /**
     * Receives the value given to notifyDataChangeListeners, which calls every registered listener
     * in list order.
     */
    public interface DataChangeListener {
        void onDataChanged(long value);
    }

    protected static PorterDuffColorFilter sColorFilter;
    private static int sIdSeed;
    /**
     * Added to the instance cacheSize in getTotalCacheSize; each finished CacheSizeThread resets
     * it to 0 after storing its own result.
     */
    static final AtomicLong sGlobalCacheSize;
    private static boolean sDefaultSelectCheckbox;
    private static boolean sDefaultNotifyEnable;
    private static ShutPushType sShutPushType;
    /**
     * Tri-state caches of preference values: -1 means not yet read, after which 0 or 1 is kept;
     * the static getters and setters read and write them only while holding the BaseAppData class
     * lock.
     */
    private static int sConfirmPush;
    private static int sSelectCheckbox;
    private static int sAllowSettingsNotify;
    private static int sAllowNetwork;
    /**
     * These defaults change only through setStaticSwitches; the fields updateSdk and
     * shutPushOnStopService read them while an instance is being built, so setStaticSwitches
     * affects those two only when called before the constructor runs.
     */
    private static boolean useUpdateSdkDefault;
    private static boolean allowNetworkDefault;
    private static boolean confirmPushDefault;
    private static boolean flymeCheckDisabled;
    private static boolean selectCheckboxDefault;
    private static boolean disableThirdParty;
    /**
     * Click statistic keys numbered 0 to 14 in declaration order by the static block; the order of
     * that block fixes each key's id.
     */
    public static final ClickStats.StatKey sTypeArticle;
    public static final ClickStats.StatKey sTypeVideo;
    public static final ClickStats.StatKey sTypeAudio;
    public static final ClickStats.StatKey sTypeImage;
    public static final ClickStats.StatKey sTypeWeibo;
    public static final ClickStats.StatKey sTypeFavorite;
    public static final ClickStats.StatKey sTypeComment;
    public static final ClickStats.StatKey sTypeNotification;
    public static final ClickStats.StatKey sTypeMine;
    public static final ClickStats.StatKey sTypeShare;
    public static final ClickStats.StatKey sTypeSearch;
    public static final ClickStats.StatKey sTypeLocal;
    public static final ClickStats.StatKey sTypeSettings;
    public static final ClickStats.StatKey sTypeAbout;
    public static final ClickStats.StatKey sTypeDefault;
    /**
     * Preference keys listed for callers; the only entry is the key under which saveData and
     * loadData keep shareTemplates.
     */
    public static final String[] sPrefKeys;
    /**
     * Set once by setAppData; getInstance throws until then, and a second setAppData call throws
     * instead of replacing it.
     */
    protected static BaseAppData sInstance;
    /**
     * Built in the static block as a colour matrix that halves red, green and blue and keeps
     * alpha.
     */
    protected static final ColorFilter sNightColorFilter;

    protected int useWeiboSdk = 1;
    protected long clearCacheTime = 0L;
    protected boolean notifyEnabled = true;
    protected long lastSettingsTime = 0L;
    protected String recommend = "";
    protected boolean recommendNewTip = false;
    protected boolean firstSettingFlag = false;
    protected boolean secondSettingFlag = false;
    private long firstTimestamp = 0L;
    private long secondTimestamp = 0L;
    /**
     * Package-private so code in this package can read it; setLastSignTime both updates it and
     * writes "last_sign_time" to preferences.
     */
    long lastSignTime = 0L;
    protected boolean customFlag;
    protected String interceptUrls = "";
    /**
     * Parsed form of interceptUrls: the non-empty strings of that JSON array, used as prefixes by
     * isInterceptUrl; loadData and parseAppSettings rebuild it whenever the text changes.
     */
    protected List<String> interceptUrlList = new ArrayList<>();
    protected String downloadWhiteList = "";
    /**
     * Parsed form of downloadWhiteList, used by isInDownloadWhiteList both as URL prefixes and as
     * host domains.
     */
    protected List<String> downloadWhiteUrlList = new ArrayList<>();
    /**
     * Many int settings use -1 as "absent", because getIntSetting returns -1 for a missing key and
     * parseAppSettings copies that value for several fields.
     */
    protected int forceJsPermission = -1;
    protected boolean allowHtmlVideo = true;
    protected int forceNoHwAcceleration = 0;
    protected int impressionPolicy = -1;
    protected int webViewTweakFlag = -1;
    protected int tweakWebviewDevicemotion = -1;
    protected int tweakWebviewDrawingCache = -1;
    protected String httpReferer = null;
    protected int unifyApiUseragent = -1;
    protected int loadThirdpartyLib = -1;
    protected String shareTemplates = "";
    public final AppInfo appContext;
    protected final int appVersion;
    public final Context context;
    protected final String appName;
    protected long sendInstallAppsInterval;
    protected long sendRecentAppsInterval;
    protected long sendBrowserInfoInterval;
    protected long lastSendBrowserInfoTime;
    protected boolean lastSendBrowserInfoSuccess;
    protected String lastSendBrowserInfoMd5;
    protected boolean settingsLoaded = false;
    protected long lastMobclickUpdateTime = 0L;
    protected long lastRefreshTime = 0L;
    protected long lastTaoBaoTime = 0L;
    /**
     * Set by in-memory setters; onActivityPaused saves all settings when it is set, and
     * saveSettings clears it.
     */
    protected boolean settingsDirty = false;
    private int keepNotifyCount = 0;
    private int maxNotifyCount = 0;
    private int notifyFreshPeriod = 0;
    private long socialAddFriendTime;
    /**
     * Keys of user settings changed since the last sync; collectSettingItems sends only these
     * unless forced, and syncSettingsToServer clears the set after collecting.
     */
    protected final Set<String> changedSettingKeys = new HashSet<>();
    /**
     * Replaced with a fresh object on every syncSettingsToServer call, then filled by
     * addSettingItem.
     */
    protected JSONObject settingsJson = new JSONObject();
    protected boolean slideHintShowed = false;
    protected boolean commentHintShowed = false;
    /**
     * Last values written to preferences, so setSlideHintShowed and setCommentHintShowed with a
     * Context write only when the value actually differs.
     */
    protected boolean slideHintShowedSaved = false;
    protected boolean commentHintShowedSaved = false;
    protected String contactInfo = "";
    protected boolean showRecommandTab = false;
    protected boolean showLoginDlgWhenFavor = false;
    /**
     * Update hint backoff state: the version last hinted, the current delay in days (kept between
     * 1 and 16 on load) and when the hint was last shown.
     */
    protected int lastHintVersion;
    protected int hintVersionDelayDays;
    protected long lastHintTime;
    /**
     * Pre-download window for an update version; preDownloadDelaySecond of -1 means the delay is
     * counted in preDownloadDelayDays instead.
     */
    protected int preDownloadVersion;
    protected long preDownloadStartTime;
    protected int preDownloadDelayDays;
    protected long preDownloadDelaySecond;
    protected int lastVersionCode = 0;
    protected boolean shareWhenFavorShowed = false;
    protected boolean shareWhenFavor = false;
    protected boolean reportSendHtml = true;
    protected boolean closeActivePushAlert;
    protected String lastShowGuideApp = "";
    protected long lastShowGuideAppTime = 0L;
    protected long guideAppTime = 0L;
    protected boolean defaultSettingLoaded = false;
    protected long lastSettingsUpdateTime = 0L;
    protected long lastNetworkCheckTime = 0L;
    /**
     * While set, checkSettingsUpdate launches no fetch; messages 10008 and 10009 clear it.
     */
    protected boolean settingsFetching = false;
    protected boolean settingsCheckDone = false;
    protected long lastGetAllFeedbackTime = 0L;
    /**
     * Guards loadDownloadWhiteList against a second concurrent download; messages 106 and 107
     * clear it.
     */
    protected boolean whiteListLoading = false;
    /**
     * Parsed report menus, left null until first requested; parseAppSettings nulls one when its
     * JSON text changes so the next getter call parses it again.
     */
    protected List<ReportMenu.Item> reportOptions;
    protected List<ReportMenu.Item> reportUserOptions;
    protected List<ReportMenu.Item> reportVideoOptions;
    protected List<ReportMenu.Item> reportCommentOptions;
    protected String reportOptionsStr;
    protected String reportUserOptionsStr;
    protected String reportCommentOptionsStr;
    protected String reportVideoOptionsStr;
    protected boolean appShortcutShowed = false;
    /**
     * Both limits stay -1 until settings supply them; getters return them as they are.
     */
    protected long wapLoadTimeLimitWifi = -1L;
    protected long wapLoadTimeLimitMobile = -1L;
    /**
     * -1 leaves the activity orientation untouched in applyScreenOrientation.
     */
    protected int screenOrientation = -1;
    protected MessageIdSet notifyMessageIds = new MessageIdSet(10);
    protected String wxAppId;
    /**
     * Bound to the main looper, so messages posted from background loaders are handled on the UI
     * thread in handleMsg.
     */
    protected MessageHandler handler = new MessageHandler(Looper.getMainLooper(), this);
    /**
     * Weak so a destroyed activity can be collected; onActivityPaused clears it and getActivity
     * returns null after that.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * Both totals are in seconds; totalForegroundTime only grows, while foregroundTimeSum restarts
     * at 0 when a resume follows a long pause.
     */
    protected long totalForegroundTime = 0L;
    protected long foregroundTimeSum = 0L;
    /**
     * Volatile because handleMsg and other threads read these times without a lock.
     */
    protected volatile long lastResumeTime = 0L;
    protected volatile long lastPauseTime = 0L;
    protected final ShareManager shareManager;
    protected boolean hasAgreeProtocol = false;
    /**
     * Hosts from the downloaded white-list file, checked by isUrlInWhiteList; separate from
     * downloadWhiteUrlList, which comes from the settings JSON.
     */
    protected List<String> whiteListHosts = new ArrayList<>();
    protected ListenerList<ItemDataProvider> itemDataProviders = new ListenerList<>();
    protected ListenerList<SettingsChangeListener> settingsListeners = new ListenerList<>();
    protected ListenerList<ActivityListener> activityListeners = new ListenerList<>();
    private SimpleDateFormat dateFormat;
    /**
     * Guards cacheRequestCount, cacheCalcCount and cacheCallbackRef between callers and the
     * main-thread follow-up in notifyCacheListeners.
     */
    private final Object cacheLock = new Object();
    /**
     * Held only by isInsideDownloadManagerAllowed and isLauncherAdsAllowed while they read their
     * flags.
     */
    private final Object settingsLock = new Object();
    /**
     * Request counter and the request number last handed to a calculation thread;
     * requestCalcCacheSize starts a thread only when the two were equal before the increment.
     */
    private int cacheRequestCount = 0;
    private int cacheCalcCount = 0;
    /**
     * Weak so a pending recalculation does not keep the caller alive; notifyCacheListeners gives
     * up when it has been collected.
     */
    private WeakReference<CacheCalculator> cacheCallbackRef;
    private final AtomicLong cacheSize = new AtomicLong(0L);
    private boolean cacheSizeCalculated = false;
    private int allowUmsocial = 1;
    private int allowBrowserInfo = 0;
    private int allowInsideDownloadManager = 1;
    private int allowLauncherAds = 1;
    private int fixImmMemoryLeak = -1;
    private int taobaoSdkDisable = 1;
    private String taobaoSdkParam = "";
    private long taobaoRefreshInterval = 21600L;
    private long firstLocalActivateTime;
    private boolean updateHintShown = false;
    /**
     * Valid values are 0, 1 and 2; getWebViewDestroyMode maps anything else to 2.
     */
    private int webviewDestroyMode = 2;
    /**
     * -1 and 0 make createUpdateChecker return the no-op checker, 2 asks for the reflective
     * checker, and other values use SSUpdateChecker.
     */
    private int updateSdk = useUpdateSdkDefault ? 2 : -1;
    /**
     * 1 when push should shut down with the service; isPushServiceAllowed treats 0 or below as not
     * allowed while settings notifications are allowed.
     */
    private int shutPushOnStopService = getShutPushType() == ShutPushType.CLOSE_SERVICE ? 1 : 0;
    private String uninstallQuestionUrl = AppConfig.DEFAULT_UNINSTALL_URL;
    private boolean hasSetGetuiAlias = false;
    private int useSysNotificationStyle = 0;
    private String primaryExtra = null;
    private String secondaryExtra = null;
    private String tertiaryExtra = null;
    private String quaternaryExtra = null;
    private String downloadWhiteListUrl;
    private String downloadWhiteListMd5;
    private String downloadWhiteListStr;
    private long downloadWhiteListTime;
    private int enableSmallVideo = 1;
    private boolean userSettingMiniVideo = true;
    private Boolean cachedFlag = null;
    /**
     * Posted to handler by each finished CacheSizeThread so follow-up work runs on the main
     * looper.
     */
    private final Runnable cacheSizeTask = new CacheSizeTask(this);
    private final ListenerList<CacheSizeListener> cacheSizeListeners = new ListenerList<>();
    private SparseArray<Object> extraData = new SparseArray<>(4);
    private boolean extraEnabled = false;
    private int videoStatisticsFlag = 0;
    private int videoPlayRetryInterval = 15;
    private int videoPlayRetryPolicy = 1;
    private int showVideoSeekbar = 1;
    private int videoDiagnosisFlag = 1;
    private int notifyPlatformExpiredPeriod = 5;
    private final ListenerList<Object> objectListeners = new ListenerList<>();
    private final ListenerList<DataChangeListener> dataChangeListeners = new ListenerList<>();
    private PushCallback pushCallback;
    /**
     * Blocks overlapping uploads in syncSettingsToServer; messages 10005 and 10006 clear it when
     * the upload finishes either way.
     */
    private boolean settingsRequestRunning = false;

    static {
        // sIdSeed is post-incremented for each key, so sTypeArticle gets 0, sTypeVideo 1 and so on
        // up to sTypeDefault with 14; reordering these lines renumbers the keys.
        sIdSeed = 0;
        sTypeArticle = new ClickStats.StatKey(sIdSeed++);
        sTypeVideo = new ClickStats.StatKey(sIdSeed++);
        sTypeAudio = new ClickStats.StatKey(sIdSeed++);
        sTypeImage = new ClickStats.StatKey(sIdSeed++);
        sTypeWeibo = new ClickStats.StatKey(sIdSeed++);
        sTypeFavorite = new ClickStats.StatKey(sIdSeed++);
        sTypeComment = new ClickStats.StatKey(sIdSeed++);
        sTypeNotification = new ClickStats.StatKey(sIdSeed++);
        sTypeMine = new ClickStats.StatKey(sIdSeed++);
        sTypeShare = new ClickStats.StatKey(sIdSeed++);
        sTypeSearch = new ClickStats.StatKey(sIdSeed++);
        sTypeLocal = new ClickStats.StatKey(sIdSeed++);
        sTypeSettings = new ClickStats.StatKey(sIdSeed++);
        sTypeAbout = new ClickStats.StatKey(sIdSeed++);
        // The last key is a CustomStatKey rather than a plain StatKey, still numbered 14.
        sTypeDefault = new CustomStatKey(sIdSeed++);
        sPrefKeys = new String[]{"share_templates"};
        // Row-major 4x5 matrix over RGBA: each colour channel is multiplied by 0.5 and alpha by 1,
        // so a pixel (200, 100, 50, 255) becomes (100, 50, 25, 255).
        sNightColorFilter = new ColorMatrixColorFilter(new float[]{
                0.5f, 0, 0, 0, 0,
                0, 0.5f, 0, 0, 0,
                0, 0, 0.5f, 0, 0,
                0, 0, 0, 1, 0
        });
        sGlobalCacheSize = new AtomicLong();
        // The -1 sentinels make the first isConfirmPush, isSelectCheckbox, isAllowSettingsNotify
        // and isAllowNetwork calls read preferences.
        sConfirmPush = -1;
        sSelectCheckbox = -1;
        sAllowSettingsNotify = -1;
        sAllowNetwork = -1;
        useUpdateSdkDefault = false;
        allowNetworkDefault = false;
        confirmPushDefault = false;
        flymeCheckDisabled = false;
        selectCheckboxDefault = false;
        disableThirdParty = false;
        sDefaultSelectCheckbox = true;
        sDefaultNotifyEnable = true;
        // With notifications enabled by default, getShutPushType returns BACK_CONTROL until
        // setStaticSwitches chooses otherwise.
        sShutPushType = ShutPushType.BACK_CONTROL;
    }

    /**
     * Protected so only subclasses build the singleton; they still have to pass the result to
     * setAppData.
     */
    protected BaseAppData(AppInfo ai, String name, String wxAppId) {
        this.appContext = ai;
        // The version falls back to 1 only for a null ai, yet the line after the check calls
        // ai.getContext(), so ai must be non-null in practice.
        int version = 1;
        if (appContext != null) {
            version = appContext.getVersionCode();
        }
        this.appVersion = version;
        this.context = ai.getContext();
        this.appName = name;
        this.wxAppId = wxAppId;

        // Locale.getDefault() is used for the formatter; if construction throws, dateFormat stays
        // null.
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        } catch (Exception e) {
        }

        // Built last so ShareManager receives a fully assigned context and this instance.
        this.shareManager = new ShareManager(this.context, this);
    }

    /**
     * Reports through changed[0] whether the JSON array text under key differs from oldValue, and
     * returns whichever is current; a missing or non-array key reads as null, so an old "[...]"
     * with the key now absent returns null with changed[0] true.
     */
    private String readStringChanged(boolean[] changed, JSONObject json, String key, String oldValue) {
        changed[0] = false;
        String value = null;
        try {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                value = array.toString();
            }
        } catch (Exception e) {
            value = null;
        }
        if (!StringUtils.equal(value, oldValue)) {
            changed[0] = true;
            return value;
        }
        return oldValue;
    }

    /**
     * Registers the one instance for the process: null throws IllegalArgumentException and any
     * second call throws IllegalStateException, so subclasses must call it exactly once.
     */
    protected static void setAppData(BaseAppData appData) {
        if (appData == null) {
            throw new IllegalArgumentException("BaseAppData can not be null");
        } else if (sInstance != null) {
            throw new IllegalStateException("BaseAppData already inited");
        } else {
            sInstance = appData;
            if (Logger.debug() && Logger.debug()) {
                Logger.d("Process", " AppData = " + sInstance.toString() + " pid = "
                        + String.valueOf(android.os.Process.myPid()));
            }
        }
    }

    /**
     * Appends every non-empty string element of array to lst in order; a null array adds nothing,
     * and lst is not cleared here.
     */
    private void addStringsFromArray(JSONArray array, List<String> lst) {
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String url = array.optString(i);
                if (url != null && url.length() > 0) {
                    lst.add(url);
                }
            }
        }
    }

    /**
     * Replaces the process-wide defaults; the tri-state caches already read from preferences are
     * not reset, so values loaded earlier stay as they are.
     */
    public static void setStaticSwitches(boolean useUpdateSdk, boolean allowNetworkFromPrefs, ShutPushType shutPushType,
                                         boolean confirmPushFromPrefs, boolean disableFlymeCheck,
                                         boolean selectCheckboxFromPrefs, boolean thirdPartyDisabled,
                                         boolean defaultSelectCheckbox, boolean defaultNotifyEnable) {
        useUpdateSdkDefault = useUpdateSdk;
        allowNetworkDefault = allowNetworkFromPrefs;
        sShutPushType = shutPushType;
        confirmPushDefault = confirmPushFromPrefs;
        flymeCheckDisabled = disableFlymeCheck;
        selectCheckboxDefault = selectCheckboxFromPrefs;
        disableThirdParty = thirdPartyDisabled;
        sDefaultSelectCheckbox = defaultSelectCheckbox;
        sDefaultNotifyEnable = defaultNotifyEnable;
    }

    /** The app data; the same as getInstance(). */
    public static BaseAppData inst() {
        return getInstance();
    }

    public static BaseAppData getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("BaseAppData not init");
        } else {
            return sInstance;
        }
    }

    /**
     * Shared static instance; callers receive the same filter object each time.
     */
    public static ColorFilter getNightColorFilter() {
        return sNightColorFilter;
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter() {
        return sColorFilter;
    }

    /**
     * AdManager.init runs at once, while requestInitAdSdk only posts message 105, so initAdSdk
     * runs later on the main looper.
     */
    private void initAds() {
        AdManager.init();
        requestInitAdSdk();
    }

    /**
     * Only activities can be rotated; other contexts and the -1 default leave orientation as it
     * is.
     */
    private void applyScreenOrientation(Context context) {
        if (screenOrientation != -1 && context instanceof Activity) {
            OrientationUtils.setOrientation((Activity) context, screenOrientation);
        }
    }

    /**
     * A new array each call: nickname input is cut at 20 characters and passed through
     * EmojiFilter.
     */
    public static InputFilter[] getInputFilters() {
        int maxNickName = 20;
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxNickName),
                new EmojiFilter()};
        return filters;
    }

    /**
     * When notification defaults are off, push is always closed with the service regardless of the
     * configured type.
     */
    public static ShutPushType getShutPushType() {
        if (sDefaultNotifyEnable) {
            return sShutPushType;
        } else {
            return ShutPushType.CLOSE_SERVICE;
        }
    }

    /**
     * Replaces whiteListHosts only for a non-empty parsed array; an empty string, an empty array
     * or invalid JSON keeps the previous hosts.
     */
    private void loadWhiteListFromJson() {
        if (!StringUtils.isEmpty(downloadWhiteListStr)) {
            try {
                JSONArray array = new JSONArray(downloadWhiteListStr);
                if (array != null && array.length() > 0) {
                    whiteListHosts.clear();
                    addStringsFromArray(array, whiteListHosts);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Runs from handleMsg case 105; every Throwable from the SDK start is swallowed, so a failed
     * init leaves the app running without it.
     */
    private void initAdSdk() {
        try {
            if (isTaoBaoSdkEnabled()) {
                AdManager.initSdk(context.getApplicationContext());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Writes and pushes only on a real change, so repeated calls with the same value do no
     * preference or push work; failures are swallowed.
     */
    public static void setConfirmPush(Context c, boolean e) {
        synchronized (BaseAppData.class) {
            int enable = e ? 1 : 0;
            try {
                if (sConfirmPush != enable) {
                    sConfirmPush = enable;
                    // Mode 0 is Context.MODE_PRIVATE; this is the same "app_setting" file that
                    // getAppPreferences and saveSettings use.
                    SharedPreferences.Editor editor = c.getSharedPreferences("app_setting", 0).edit();
                    editor.putInt("confirm_push", sConfirmPush);
                    SharedPrefsEditorCompat.apply(editor);
                    PushManager.getInstance().setEnabled(c, sConfirmPush > 0);
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Same pattern as setConfirmPush without touching push: the cached flag and the
     * "select_checkbox" preference change only when the value differs.
     */
    public static void setSelectCheckbox(Context c, boolean select) {
        synchronized (BaseAppData.class) {
            int selectFlag = select ? 1 : 0;
            try {
                if (sSelectCheckbox != selectFlag) {
                    sSelectCheckbox = selectFlag;
                    SharedPreferences.Editor editor = c.getSharedPreferences("app_setting", 0).edit();
                    editor.putInt("select_checkbox", sSelectCheckbox);
                    SharedPrefsEditorCompat.apply(editor);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Turning network off also disables push through PushManager, and turning it on enables it
     * again.
     */
    public static void setAllowNetwork(Context c, boolean allow) {
        synchronized (BaseAppData.class) {
            int allowFlag = allow ? 1 : 0;
            try {
                if (sAllowNetwork != allowFlag) {
                    sAllowNetwork = allowFlag;
                    SharedPreferences.Editor editor = c.getSharedPreferences("app_setting", 0).edit();
                    editor.putInt("allow_network", sAllowNetwork);
                    SharedPrefsEditorCompat.apply(editor);
                    PushManager.getInstance().setEnabled(c, sAllowNetwork > 0);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With confirmPushDefault unset the answer is fixed at true without reading preferences;
     * otherwise the stored "confirm_push" decides, defaulting to 0 (false); any exception answers
     * true.
     */
    public static boolean isConfirmPush(Context context) {
        synchronized (BaseAppData.class) {
            try {
                if (sConfirmPush == -1) {
                    if (confirmPushDefault) {
                        SharedPreferences pf = context.getSharedPreferences("app_setting", 0);
                        sConfirmPush = pf.getInt("confirm_push", 0);
                    } else {
                        sConfirmPush = 1;
                    }
                }
                return sConfirmPush > 0;
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * With selectCheckboxDefault set, a missing "select_checkbox" falls back to
     * sDefaultSelectCheckbox; without it the flag is fixed at 1.
     */
    public static boolean isSelectCheckbox(Context c) {
        synchronized (BaseAppData.class) {
            try {
                if (sSelectCheckbox == -1) {
                    if (selectCheckboxDefault) {
                        SharedPreferences pf = c.getSharedPreferences("app_setting", 0);
                        sSelectCheckbox = pf.getInt("select_checkbox", sDefaultSelectCheckbox ? 1 : 0);
                    } else {
                        sSelectCheckbox = 1;
                    }
                }
                return sSelectCheckbox > 0;
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * Read once per process: after the first read, only loadData and parseAppSettings change
     * sAllowSettingsNotify.
     */
    public static boolean isAllowSettingsNotify(Context c) {
        synchronized (BaseAppData.class) {
            try {
                if (sAllowSettingsNotify == -1) {
                    SharedPreferences pf = c.getSharedPreferences("app_setting", 0);
                    sAllowSettingsNotify = pf.getInt("allow_settings_notify_enable", sDefaultNotifyEnable ? 1 : 0);
                }
                return sAllowSettingsNotify > 0;
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * Copies the settings-notify permission into sDefaultNotifyEnable, which then decides what
     * getShutPushType returns.
     */
    public static void refreshNotifyEnable(Context c) {
        synchronized (BaseAppData.class) {
            if (isAllowSettingsNotify(c)) {
                sDefaultNotifyEnable = true;
            } else {
                sDefaultNotifyEnable = false;
            }
        }
    }

    /**
     * The first call fixes the network flag, pushes it to PushManager and starts the AppLogSession
     * if needed; any exception answers true, but a flag already assigned before the failure is
     * what later calls return.
     */
    public static boolean isAllowNetwork(Context c) {
        synchronized (BaseAppData.class) {
            try {
                if (sAllowNetwork == -1) {
                    if (allowNetworkDefault) {
                        SharedPreferences pf = c.getSharedPreferences("app_setting", 0);
                        sAllowNetwork = pf.getInt("allow_network", 0);
                        PushManager.getInstance().setEnabled(c, sAllowNetwork > 0);
                    } else {
                        sAllowNetwork = 1;
                        PushManager.getInstance().setEnabled(c, sAllowNetwork > 0);
                    }

                    if (!AppLogSession.getInstance(c).isStarted()) {
                        AppLogSession.getInstance(c).start();
                        // getInstance throws if setAppData has not run; the surrounding catch then
                        // turns that into a true answer.
                        AppLogSession.getInstance(c).setAppInfo(getInstance().getAppContext());
                    }
                }
                return sAllowNetwork > 0;
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * The field changes at once and the preference write is applied asynchronously through
     * SharedPrefsEditorCompat.
     */
    public void setAgreeProtocol(boolean has) {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        hasAgreeProtocol = has;
        editor.putBoolean("has_agree_protocol", hasAgreeProtocol);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Listeners are notified even when the flag keeps its value.
     */
    public void setFirstSettingFlag(boolean enabled) {
        firstSettingFlag = enabled;
        notifySettingsListeners();
    }

    public void setSecondSettingFlag(boolean enabled) {
        secondSettingFlag = enabled;
        notifySettingsListeners();
    }

    public void setCustomFlag(boolean value) {
        customFlag = value;
    }

    public void setShowLoginDlgWhenFavor(boolean value) {
        showLoginDlgWhenFavor = value;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("has_show_login_dlg_when_favor", showLoginDlgWhenFavor);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setSendUserSettingsResult(boolean value) {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("send_user_settings_result", value);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Returns without touching changedSettingKeys while an upload is running, so changes made
     * meanwhile are kept for the next call.
     */
    public void syncSettingsToServer(boolean force) {
        if (settingsRequestRunning) {
            return;
        }

        settingsJson = new JSONObject();
        collectSettingItems(force);
        // Keys are cleared right after collecting, before the network check, so with no network
        // the collected changes are not retried by a later non-forced sync.
        changedSettingKeys.clear();

        if (settingsJson.length() == 0) {
            return;
        }

        // The stored result is reset to false before launching, and only message 10005 sets it
        // back to true, so a failed or skipped upload stays visible as false.
        setSendUserSettingsResult(false);
        String settings = settingsJson.toString();
        if (NetworkUtils.isNetworkAvailable(context)) {
            settingsRequestRunning = true;
            new SettingsUploader(context, handler, settings, true).launch();
        }
    }

    /**
     * With force every item is added; otherwise only keys in changedSettingKeys. Each value is
     * sent as 1 or 0, so a night-mode change adds {"night_mode": 1 or 0}.
     */
    protected void collectSettingItems(boolean force) {
        if (!force && (changedSettingKeys == null || changedSettingKeys.isEmpty())) {
            return;
        }

        if (force || changedSettingKeys.contains("night_mode")) {
            addSettingItem("night_mode", NightModeHelper.isNightMode() ? 1 : 0);
        }
        if (force || changedSettingKeys.contains("apn_notify")) {
            addSettingItem("apn_notify", notifyEnabled ? 1 : 0);
        }
        if (force || changedSettingKeys.contains("repost_favor")) {
            addSettingItem("repost_favor", shareWhenFavor ? 1 : 0);
        }
        if (force || changedSettingKeys.contains("small_video_enabled")) {
            addSettingItem("small_video_enabled", userSettingMiniVideo ? 1 : 0);
        }
    }

    /**
     * Does nothing unless notifications are enabled and flag is true; then enables push by the
     * cached network flag and starts push types 1 and 6.
     */
    public void refreshPushService(boolean flag) {
        if (!isNotifyEnabled() || !flag) {
            return;
        }
        PushManager.getInstance().setEnabled(this.context, sAllowNetwork > 0);
        PushManager.getInstance().registerPush();
        PushManager.getInstance().startPush(this.context, 1);
        PushManager.getInstance().startPush(this.context, 6);
    }

    public void markCommentHintShowed(boolean flag) {
        commentHintShowed = flag;
        settingsDirty = true;
    }

    /**
     * Marks the key for the next sync and sets settingsDirty so the next pause saves preferences
     * as well.
     */
    public void setNightMode(boolean mode) {
        changedSettingKeys.add("night_mode");
        NightModeHelper.setNightMode(mode);
        settingsDirty = true;
    }

    public boolean isShareWhenFavor() {
        return this.shareWhenFavor;
    }

    public void setAppShortcutShowed(boolean value) {
        this.appShortcutShowed = value;
        settingsDirty = true;
    }

    public boolean isShareWhenFavorShowed() {
        return this.shareWhenFavorShowed;
    }

    /**
     * Hook methods from here on return fixed defaults; subclasses override them to switch
     * features.
     */
    public boolean supportsPushSdk() {
        return true;
    }

    public boolean supportsRecommendApps() {
        return true;
    }

    public boolean isTabEnabled() {
        return false;
    }

    public Class<? extends AdsAppBaseActivity> getAdsAppActivityClass() {
        return null;
    }

    public boolean supportsSsoLogin() {
        return false;
    }

    public boolean supportsAdsApp() {
        return false;
    }

    public void setRecommendNewTip(boolean tip) {
        recommendNewTip = tip;
    }

    public void openMediaChooser(Activity activity, Fragment fragment, int requestCode) {
    }

    public void applyTheme(Context context) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void onSlideBack(boolean slided) {
    }

    public Fragment createLoginFragment() {
        return new LoginFragment();
    }

    public boolean isDiggIconLeft() {
        return false;
    }

    public void setCommentDigged(Context context, boolean digged) {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("comment_digged", digged);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Returns 0 for a null calculator without counting a request; otherwise returns the new
     * request number. From counts 0 and 0, a call raises both to 1, starts a CacheSizeThread and
     * returns 1.
     */
    public int requestCalcCacheSize(CacheCalculator calculator) {
        if (calculator == null) {
            return 0;
        }
        Logger.d("BaseAppData", "requestCalcCacheSize " + this.cacheRequestCount);
        int ret;
        synchronized (cacheLock) {
            // True only while more requests were counted than handed to a calculation; in that
            // case the call just records the newer calculator for notifyCacheListeners to use.
            boolean executing = cacheRequestCount > cacheCalcCount;
            cacheRequestCount += 1;
            cacheCallbackRef = new WeakReference<>(calculator);
            if (!executing) {
                cacheCalcCount = cacheRequestCount;
                new CacheSizeThread(calculator).start();
            }
            ret = this.cacheRequestCount;
        }
        return ret;
    }

    public int getPlatformResId(PlatformItem item) {
        return -1;
    }

    public Intent createPlatformIntent(Context paramContext, int paramInt1, int paramInt2, JSONObject paramJSONObject,
                                       boolean paramBoolean) {
        return null;
    }

    public Intent getProfileIntent(Context context, long userId, String userName, String avatarUrl,
                                  String source) {
        return null;
    }

    public Intent createWebIntent(Context paramContext, String paramString, boolean paramBoolean, int paramInt) {
        return null;
    }

    /**
     * Builds an inner MessageId of notifyMessageIds without adding it; addMessageId or message
     * 10010 stores it.
     */
    public MessageIdSet.MessageId createMessageId(long id, long time) {
        MessageIdSet messageIdSet = this.notifyMessageIds;
        MessageIdSet.MessageId messageId = messageIdSet.new MessageId();
        messageId.id = id;
        messageId.time = time;
        return messageId;
    }

    public JsBridge createJsBridge(Context context, DownloadManager.IDownloadManager downloadCallback) {
        return new JsBridge(this, context, downloadCallback);
    }

    /**
     * Asks providers in list order and returns the first non-null answer; a null source or no
     * answer gives null.
     */
    public CommentData getCommentData(ActionSource source) {
        if (source == null) {
            return null;
        }
        for (ItemDataProvider provider : itemDataProviders) {
            if (provider != null) {
                CommentData commentData = provider.getCommentData(source);
                if (commentData != null) {
                    return commentData;
                }
            }
        }
        return null;
    }

    public ActionSource getActionSource(ItemKey key, ItemType type) {
        return null;
    }

    /**
     * The suffix " JsSdk/2" is appended only to a non-empty agent, so a missing agent stays "" and
     * setUserAgent then leaves the WebView default in place.
     */
    public String getCustomUserAgent(Context context, WebView webview) {
        String userAgent = AppHelper.getUserAgent(context, webview);
        if (userAgent == null) {
            userAgent = "";
        }
        if (!StringUtils.isEmpty(userAgent)) {
            userAgent += " JsSdk/2";
        }
        return userAgent;
    }

    /**
     * Only posts message 102, so push registration in handleMsg runs on the main looper.
     */
    @Override
    public void onDeviceRegistered() {
        handler.sendEmptyMessage(102);
    }

    /**
     * Actions 18 and 19 also reach handleItemAction before the module; source.itemType is read
     * unconditionally, so source must be non-null.
     */
    public void onItemAction(int action, long id, ActionSource source) {
        if (action == 18 || action == 19) {
            handleItemAction(action, source);
        }
        ModuleManager moduleManager = getModule(source.itemType);
        if (moduleManager != null) {
            moduleManager.onItemAction(action, id, source);
        }
    }

    /**
     * Same routing as the three-argument overload, passing flag through to the module.
     */
    public void onItemAction(int action, long id, ActionSource source, boolean flag) {
        if (action == 18 || action == 19) {
            handleItemAction(action, source);
        }
        ModuleManager moduleManager = getModule(source.itemType);
        if (moduleManager != null) {
            moduleManager.onItemAction(action, id, source, flag);
        }
    }

    protected void handleItemAction(int action, ActionSource source) {
    }

    /**
     * Message 103 makes handleMsg call onStartupNotify on the main looper; the ActionManager call
     * runs synchronously here.
     */
    @Override
    public void onAccountRefresh(boolean success, int error) {
        this.handler.sendEmptyMessage(103);
        ActionManager.getInstance().onAccountRefresh(success);
    }

    public void setLastGetAllFeedbackTime(long time, Context context) {
        this.lastGetAllFeedbackTime = time;
    }

    @Override
    public void onEventReceived(long id, String event, JSONObject extra) {
    }

    /**
     * Resume and pause times are recorded before the ResumeGuard check, so foreground time counts
     * even for activities that skip the rest of this method.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof TrackableActivity && ((TrackableActivity) activity).isTrackEnabled()) {
            AppLog2.onResume(activity);
        }

        long currentTime = System.currentTimeMillis();
        this.activityRef = new WeakReference<>(activity);
        this.lastResumeTime = currentTime;
        // a long pause starts a new foreground session
        if (currentTime - lastPauseTime > 180000L) {
            foregroundTimeSum = 0L;
        }
        // Activities that implement ResumeGuard and report the resume as not tracked stop here,
        // skipping sharing, session, ad, settings and location work.
        if (activity instanceof ResumeGuard && !((ResumeGuard) activity).isResumeTracked()) {
            return;
        }

        this.shareManager.onActivityResumed(activity);

        if (SessionManager.getInstance().isActive()) {
            SessionManager.getInstance().onActivityResumed(activity);
        }
        AdCache.getInstance(context).refresh();
        ActivityTracker.onResume(activity);
        SessionWatcher.onActivityResumed(activity);

        // Starts a settings fetch only when the hourly and two-minute limits in
        // checkSettingsUpdate allow.
        checkSettingsUpdate(activity);

        applyScreenOrientation(activity);
        if (Logger.debug()) {
            Logger.i("LocationHelper", "BaseAppData onActivityResumed tryRefreshLocation()");
        }
        LocationHelper.getInstance(activity).tryRefreshLocation();
        NightModeManager.getInstance().refresh();
    }

    public void showFragment(Activity activity, Fragment fragment, int position) {
        AppHelper.showFragment(activity, fragment, position);
    }

    /**
     * Synchronized on this so two first refreshes cannot both load preferences; the first refresh
     * loads, initialises and checks the version, and settingsLoaded is set only after all three
     * finish.
     */
    public void onSettingsRefresh(Context c) {
        synchronized (this) {
            if (isAllowNetwork(c)) {
                if (settingsLoaded) {
                    checkVersionAndUpdateOnline(c);
                } else {
                    initSettingsFromPrefs(c);
                    initApp(c);
                    checkVersionAndUpdateOnline(c);
                    settingsLoaded = true;
                }
            }
        }
    }

    public void setClearCacheTime(Context context, long time) {
        clearCacheTime = time;
    }

    /**
     * Writes every persisted field into the given editor without applying it; saveSettings
     * applies. The same key strings, including the one with a leading space, are read by loadData
     * and parseAppSettings, so a rename has to change all three places together.
     */
    protected void saveData(SharedPreferences.Editor editor) {
        editor.putBoolean("default_setting_loaded", defaultSettingLoaded);
        editor.putInt("keep_notify_count", keepNotifyCount);
        editor.putInt("max_notify_count", maxNotifyCount);
        editor.putInt("notify_fresh_period", notifyFreshPeriod);
        editor.putString("intercept_urls", interceptUrls);
        editor.putInt("force_js_permission", forceJsPermission);
        editor.putBoolean("allow_html_video", allowHtmlVideo);
        editor.putInt("force_no_hw_acceleration", forceNoHwAcceleration);
        editor.putInt("impression_policy", impressionPolicy);
        // webViewTweakFlag and taobaoSdkParam are not saved: their hidden keys are one blank key,
        // which cannot hold both an int and a String
        editor.putInt("tweak_webview_devicemotion", tweakWebviewDevicemotion);
        editor.putInt("tweak_webview_drawing_cache", tweakWebviewDrawingCache);
        editor.putString("http_referer", httpReferer);
        editor.putInt("unify_api_useragent", unifyApiUseragent);
        editor.putLong("clear_cache_time", clearCacheTime);
        editor.putBoolean("notify_enabled", notifyEnabled);
        editor.putString("recommend", recommend);
        // Stores the current version code, so after any save the next loadData sees
        // lastVersionCode equal to the running version.
        editor.putInt("last_version_code", appContext.getVersionCode());
        editor.putBoolean("share_when_favor", shareWhenFavor);
        editor.putBoolean("share_when_favor_showed", shareWhenFavorShowed);
        editor.putLong("social_add_friend_time", socialAddFriendTime);
        editor.putBoolean("night_mode_toggled", NightModeHelper.isNightMode());
        editor.putBoolean("app_shortcut_showed", appShortcutShowed);
        editor.putBoolean(" report_send_html", reportSendHtml);
        editor.putString("contact_info", contactInfo);
        editor.putString("share_templates", shareTemplates);
        editor.putBoolean("close_active_push_alert", closeActivePushAlert);
        editor.putLong("send_install_apps_interval", sendInstallAppsInterval);
        editor.putLong("send_recent_apps_interval", sendRecentAppsInterval);
        editor.putString("report_options", reportOptionsStr);
        editor.putString("report_user_options", reportUserOptionsStr);
        editor.putString("report_video_options", reportVideoOptionsStr);
        editor.putString("report_comment_options", reportCommentOptionsStr);
        editor.putLong("send_browser_info_interval", sendBrowserInfoInterval);
        editor.putLong("last_send_browser_info_Time", lastSendBrowserInfoTime);
        editor.putBoolean("last_send_browser_info_success", lastSendBrowserInfoSuccess);
        editor.putString("last_send_browser_info_md5", lastSendBrowserInfoMd5);
        editor.putInt("allow_browser_info", allowBrowserInfo);
        editor.putInt("allow_inside_download_manager", allowInsideDownloadManager);
        editor.putInt("allow_launcher_ads", allowLauncherAds);
        editor.putInt("fix_imm_memory_leak", fixImmMemoryLeak);
        editor.putBoolean("has_agree_protocol", hasAgreeProtocol);
        editor.putInt("allow_umsocial", allowUmsocial);
        editor.putString("notify_message_ids", notifyMessageIds.toJsonString());
        editor.putInt("taobao_sdk_disable", taobaoSdkDisable);
        editor.putLong("taobao_sdk_refresh_interval", taobaoRefreshInterval);
        editor.putLong("wap_load_time_limit_wifi", wapLoadTimeLimitWifi);
        editor.putLong("wap_load_time_limit_mobile", wapLoadTimeLimitMobile);
        editor.putLong("first_local_activate_time", firstLocalActivateTime);
        editor.putInt("webview_destroy_mode", webviewDestroyMode);
        editor.putInt("use_weibo_sdk", useWeiboSdk);
        editor.putInt("shut_push_on_stop_service", shutPushOnStopService);
        editor.putString("uninstall_question_url", uninstallQuestionUrl);
        editor.putBoolean("has_set_getui_alias", hasSetGetuiAlias);
        // The static flag is stored per instance save, so a later loadData restores it into
        // sAllowSettingsNotify.
        editor.putInt("allow_settings_notify_enable", sAllowSettingsNotify);
        editor.putInt("video_statistics_flag", videoStatisticsFlag);
        editor.putInt("video_diagnosis_flag", videoDiagnosisFlag);
        editor.putInt("video_play_retry_interval", videoPlayRetryInterval);
        editor.putInt("video_play_retry_policy", videoPlayRetryPolicy);
        editor.putInt("show_video_seekbar", showVideoSeekbar);
        editor.putString("download_white_list_file_url", downloadWhiteListUrl);
        // The md5 is stored only when a downloaded list exists, so a new md5 from settings without
        // a list does not overwrite the stored one.
        if (!StringUtils.isEmpty(downloadWhiteListStr)) {
            editor.putString("download_white_list_file_md5",
                    downloadWhiteListMd5);
        }
        editor.putString("download_white_list_file_str",
                downloadWhiteListStr);
        editor.putLong("download_white_list_file_time", downloadWhiteListTime);
        editor.putInt("notify_platform_expired_period", notifyPlatformExpiredPeriod);
        editor.putInt("enable_smalll_video", enableSmallVideo);
        editor.putBoolean("user_setting_mini_video", userSettingMiniVideo);
        editor.putInt("use_sys_notification_style", useSysNotificationStyle);
        editor.putInt("update_sdk", updateSdk);
    }

    /**
     * Inverse of saveData, with a default for every missing key, plus side effects: WebViewTweaks
     * and WebViewFlags receive their flags, parsed URL lists are rebuilt and the download white
     * list is re-parsed at the end.
     */
    protected void loadData(SharedPreferences prefs) {
        defaultSettingLoaded = prefs.getBoolean("default_setting_loaded", false);
        keepNotifyCount = prefs.getInt("keep_notify_count", 0);
        maxNotifyCount = prefs.getInt("max_notify_count", 0);
        notifyFreshPeriod = prefs.getInt("notify_fresh_period", 0);

        interceptUrls = prefs.getString("intercept_urls", "");
        if (interceptUrls == null) {
            interceptUrls = "";
        }
        // Parse errors leave interceptUrlList empty because it was cleared first, while
        // interceptUrls keeps the raw text.
        try {
            interceptUrlList.clear();
            if (interceptUrls.length() > 0) {
                JSONArray array = new JSONArray(interceptUrls);
                addStringsFromArray(array, interceptUrlList);
            }
        } catch (Exception e) {
        }

        downloadWhiteList = prefs
                .getString("download_white_list", "");

        if (downloadWhiteList == null) {
            downloadWhiteList = "";
        }
        try {
            downloadWhiteUrlList.clear();
            if (downloadWhiteList.length() > 0) {
                JSONArray array = new JSONArray(downloadWhiteList);
                addStringsFromArray(array, downloadWhiteUrlList);
            }
        } catch (Exception e) {
        }

        forceJsPermission = prefs.getInt("force_js_permission", -1);
        allowHtmlVideo = prefs.getBoolean("allow_html_video", true);
        forceNoHwAcceleration = prefs.getInt("force_no_hw_acceleration", 0);
        impressionPolicy = prefs.getInt("impression_policy", -1);
        webViewTweakFlag = prefs.getInt("", -1);
        WebViewTweaks.setWebViewFlag(webViewTweakFlag);
        tweakWebviewDevicemotion = prefs.getInt("tweak_webview_devicemotion", -1);
        WebViewTweaks.setTweakDeviceMotion(tweakWebviewDevicemotion);
        tweakWebviewDrawingCache = prefs.getInt("tweak_webview_drawing_cache", -1);
        WebViewTweaks.setTweakDrawingCache(tweakWebviewDrawingCache);
        httpReferer = prefs.getString("http_referer", null);
        unifyApiUseragent = prefs.getInt("unify_api_useragent", -1);
        clearCacheTime = prefs.getLong("clear_cache_time", clearCacheTime);
        notifyEnabled = prefs.getBoolean("notify_enabled", true);
        recommend = prefs.getString("recommend", "");
        slideHintShowed = prefs.getBoolean("slide_hint_showed", false);
        commentHintShowed = prefs.getBoolean("comment_hint_showed", false);
        socialAddFriendTime = prefs.getLong("social_add_friend_time", 0L);
        slideHintShowedSaved = slideHintShowed;
        commentHintShowedSaved = commentHintShowed;
        lastHintVersion = prefs.getInt("last_hint_version", 0);
        // Clamped to 1..16 days: a stored 0 becomes 1 and a stored 20 becomes 16.
        hintVersionDelayDays = prefs.getInt("hint_version_delay_days", 1);
        if (hintVersionDelayDays < 1) {
            hintVersionDelayDays = 1;
        } else if (hintVersionDelayDays > 16) {
            hintVersionDelayDays = 16;
        }

        lastHintTime = prefs.getLong("last_hint_time", 0L);
        lastVersionCode = prefs.getInt("last_version_code", 0);

        preDownloadVersion = prefs.getInt("pre_download_version", 0);
        preDownloadStartTime = prefs.getLong("pre_download_start_time", 0L);
        preDownloadDelayDays = prefs.getInt("pre_download_delay_days", 0);
        preDownloadDelaySecond = prefs.getLong("pre_download_delay_second", -1L);

        shareWhenFavor = prefs.getBoolean("share_when_favor", false);
        shareWhenFavorShowed = prefs.getBoolean("share_when_favor_showed", false);
        NightModeHelper.setNightMode(prefs.getBoolean("night_mode_toggled", false));
        appShortcutShowed = prefs.getBoolean("app_shortcut_showed", false);
        contactInfo = prefs.getString("contact_info", "");
        lastGetAllFeedbackTime = prefs.getLong("last_get_all_feedback_time", 0L);
        showRecommandTab = prefs.getBoolean("show_recommand_tab", false);
        shareTemplates = prefs.getString("share_templates",
                getDefaultShareTemplates());
        reportSendHtml = prefs.getBoolean(" report_send_html",
                getDefaultReportSendHtml());
        lastSignTime = prefs.getLong("last_sign_time", 0L);
        closeActivePushAlert = prefs.getBoolean("close_active_push_alert", false);
        reportOptionsStr = prefs.getString("report_options", null);
        reportUserOptionsStr = prefs.getString("report_user_options", null);
        reportVideoOptionsStr = prefs.getString("report_video_options", null);
        reportCommentOptionsStr = prefs.getString("report_comment_options", null);
        sendInstallAppsInterval = prefs.getLong("send_install_apps_interval", 0L);
        sendRecentAppsInterval = prefs.getLong("send_recent_apps_interval", 0L);
        sendBrowserInfoInterval = prefs.getLong("send_browser_info_interval",
                10000L);
        lastSendBrowserInfoTime = prefs.getLong("last_send_browser_info_Time", 0L);
        lastSendBrowserInfoSuccess = prefs.getBoolean("last_send_browser_info_success",
                false);
        lastSendBrowserInfoMd5 = prefs.getString("last_send_browser_info_md5", "");
        allowBrowserInfo = prefs.getInt("allow_browser_info", 0);
        hasAgreeProtocol = prefs.getBoolean("has_agree_protocol", false);
        allowUmsocial = prefs.getInt("allow_umsocial", 1);
        allowInsideDownloadManager = prefs.getInt("allow_inside_download_manager", 1);
        allowLauncherAds = prefs.getInt("allow_launcher_ads", 1);
        fixImmMemoryLeak = prefs.getInt("fix_imm_memory_leak", -1);
        // A missing key gives -1, which is not 0, so the leak fix is on unless the value is
        // exactly 0.
        boolean b = fixImmMemoryLeak != 0;
        WebViewFlags.setFixImmLeak(b);
        notifyMessageIds.load(prefs.getString("notify_message_ids", ""));
        taobaoSdkDisable = prefs.getInt("taobao_sdk_disable", 1);
        taobaoSdkParam = prefs.getString("", "");
        taobaoRefreshInterval = prefs.getLong("taobao_sdk_refresh_interval",
                21600L);
        wapLoadTimeLimitWifi = prefs.getLong("wap_load_time_limit_wifi", -1L);
        wapLoadTimeLimitMobile = prefs.getLong("wap_load_time_limit_mobile", -1L);
        // A missing value (-1) or one later than now is replaced by now and marked dirty, so the
        // next pause persists it.
        firstLocalActivateTime = prefs.getLong("first_local_activate_time", -1L);
        long current = System.currentTimeMillis();
        if (firstLocalActivateTime < 0L || firstLocalActivateTime > current) {
            firstLocalActivateTime = current;
            settingsDirty = true;
        }
        webviewDestroyMode = prefs.getInt("webview_destroy_mode", 2);
        useWeiboSdk = prefs.getInt("use_weibo_sdk", 1);
        // The default for update_sdk here is 2 or -1, whereas parseAppSettings uses 2 or 1 when
        // the key is absent from server JSON.
        int updateSdkDefault = useUpdateSdkDefault ? 2 : -1;
        updateSdk = prefs.getInt("update_sdk", updateSdkDefault);
        int shutPushRaw = getShutPushType() == ShutPushType.CLOSE_SERVICE ? 1 : 0;
        shutPushOnStopService = prefs.getInt("shut_push_on_stop_service", shutPushRaw);
        uninstallQuestionUrl = prefs.getString("uninstall_question_url",
                AppConfig.DEFAULT_UNINSTALL_URL);
        hasSetGetuiAlias = prefs.getBoolean("has_set_getui_alias", false);
        sAllowSettingsNotify = prefs.getInt("allow_settings_notify_enable",
                sDefaultNotifyEnable ? 1 : 0);
        videoStatisticsFlag = prefs.getInt("video_statistics_flag", 0);
        videoDiagnosisFlag = prefs.getInt("video_diagnosis_flag", 1);
        videoPlayRetryInterval = prefs.getInt("video_play_retry_interval", 15);
        videoPlayRetryPolicy = prefs.getInt("video_play_retry_policy", 1);
        showVideoSeekbar = prefs.getInt("show_video_seekbar", 1);
        notifyPlatformExpiredPeriod = prefs.getInt("notify_platform_expired_period", 5);
        downloadWhiteListUrl = prefs.getString("download_white_list_file_url", "");
        downloadWhiteListMd5 = prefs.getString("download_white_list_file_md5", "");
        downloadWhiteListStr = prefs.getString("download_white_list_file_str", "");
        downloadWhiteListTime = prefs.getLong("download_white_list_file_time", 0L);
        enableSmallVideo = prefs.getInt("enable_smalll_video", 0);
        userSettingMiniVideo = prefs.getBoolean("user_setting_mini_video", true);
        useSysNotificationStyle = prefs.getInt("use_sys_notification_style", 0);
        // Runs last so it parses the downloadWhiteListStr just read above.
        loadWhiteListFromJson();
    }

    public void sendMessage(Message message) {
        this.handler.sendMessage(message);
    }

    /**
     * Switches the comment bar between night and day resources; the activity must contain the
     * three views looked up here, since writeIcon and postComment are used without null checks.
     */
    public void refreshCommentInput(View view, Resources resources, boolean night, Activity activity) {
        View verticalLine = activity.findViewById(R.id.bottom_vertical_line);
        ImageView writeIcon = (ImageView) activity.findViewById(R.id.ss_write_icon);
        TextView postComment = (TextView) activity.findViewById(R.id.post_comment);
        int writeBg = night ? R.drawable.comment_write_bg_night : R.drawable.comment_write_bg;
        int verticalLineRes = night ? R.drawable.comment_vertical_line_night : R.drawable.comment_vertical_line;
        int writeIconRes = night ? R.drawable.comment_write_icon_night : R.drawable.comment_write_icon;
        int hintTextColor = night ? R.color.write_comment_hint_text_night : R.color.write_comment_hint_text;
        int inputBg = night ? R.drawable.comment_write_input_bg_night : R.drawable.comment_write_input_bg;
        UiUtils.setBackgroundResource(view, writeBg);
        UiUtils.setBackgroundResource(verticalLine, verticalLineRes);
        writeIcon.setImageResource(writeIconRes);
        postComment.setTextColor(resources.getColor(hintTextColor));
        UiUtils.setBackgroundResource(postComment, inputBg);
    }

    /**
     * Skips null WebViews and empty agents so the WebView keeps its built-in user agent.
     */
    public void setUserAgent(WebView webView) {
        if (webView != null) {
            String userAgent = getCustomUserAgent(webView.getContext(), webView);
            if (!StringUtils.isEmpty(userAgent)) {
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    public void addAdItem(AdItemInfo adItemInfo) {
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            moduleManager.addAd(adItemInfo);
        }
    }

    /**
     * Records the fetch time first, so checkSettingsUpdate waits another hour even after a failed
     * result. The first successful result counts as changed and lets parseUserSettings apply
     * defaults; preferences are saved only if something changed.
     */
    void applySettingsResult(SettingsFetcher.Result result) {
        lastSettingsUpdateTime = System.currentTimeMillis();
        boolean firstLoad = false;
        boolean changed = false;
        if (result.success && !defaultSettingLoaded) {
            defaultSettingLoaded = true;
            firstLoad = true;
            changed = true;
        }
        if (result.defaultUserSettings != null && parseUserSettings(result.defaultUserSettings, firstLoad)) {
            changed = true;
        }
        if (result.remoteSettings != null && parseAppSettings(result.remoteSettings)) {
            changed = true;
        }
        if (changed) {
            saveSettings(context);
        }
        // Runs on every result, changed or not, so the network user agent always follows
        // unifyApiUseragent.
        updateNetworkAgent();
    }

    public void setPushCallback(PushCallback callback) {
        pushCallback = callback;
    }

    public void addSettingsChangeListener(SettingsChangeListener listener) {
        settingsListeners.add(listener);
    }

    public void addDataChangeListener(DataChangeListener listener) {
        dataChangeListeners.add(listener);
    }

    public void addActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
    }

    public void notifyCommentData(ActionSource source, CommentData commentData) {
        for (ItemDataProvider provider : itemDataProviders) {
            if (provider != null) {
                provider.onCommentData(source, commentData);
            }
        }
    }

    /**
     * PushManager is told only on a real change, but the preference write and the start or stop of
     * push types 6 and 1 run on every call; a null flag throws on unboxing.
     */
    public void setNotifyEnabled(Boolean flag) {
        changedSettingKeys.add("apn_notify");
        if (notifyEnabled != flag.booleanValue()) {
            PushManager.getInstance().setNotifyEnabled(this.context, AppLog.getUserId(), flag.booleanValue());
        }
        notifyEnabled = flag;
        SharedPreferences.Editor editor = this.context.getSharedPreferences("app_setting", 0).edit();
        editor.putBoolean("notify_enabled", notifyEnabled);
        SharedPrefsEditorCompat.apply(editor);
        // Starts push only when notifications are enabled and push service is allowed; the branch
        // below then stops or starts each type by what AppLog allows.
        refreshPushService(isPushServiceAllowed());
        if (!notifyEnabled) {
            if (1 == AppLog.getAllowPushService(6)) {
                PushManager.getInstance().stopPush(this.context, 6);
            }
            if (1 == AppLog.getAllowPushService(1)) {
                PushManager.getInstance().stopPush(this.context, 1);
            }
        } else {
            if (1 == AppLog.getAllowPushService(6)) {
                PushManager.getInstance().startPush(this.context, 6);
            }
            if (1 == AppLog.getAllowPushService(1)) {
                PushManager.getInstance().startPush(this.context, 1);
            }
        }
    }

    /**
     * Appends only valid items; parsing stops at the first malformed element, keeping the items
     * added before it.
     */
    protected void parseActionList(String json, List<ReportMenu.Item> items) {
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    ReportMenu.Item item = new ReportMenu.Item();
                    item.type = itemJson.getInt("type");
                    item.text = itemJson.getString("text");
                    if (item.isValid()) {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    public void onSettingsCustom(String name, boolean value) {
    }

    @Override
    public void onAccountStateChanged(boolean enable) {
    }

    @Override
    public void onAccountStateChanged(boolean enable, int count) {
    }

    public boolean isSettingAllowed(int type, String key) {
        return true;
    }

    /**
     * Consumes only request code 32973; any other result is reported as not handled.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 32973) {
            return true;
        }
        return false;
    }

    public boolean containsMessageId(MessageIdSet.MessageId messageId) {
        return this.notifyMessageIds.contains(messageId);
    }

    /**
     * Applies one server settings object and returns true if any persisted field changed. Keys use
     * different acceptance rules: some need a value of 0 or more, some more than 0, and others
     * take any value, including the -1 that getIntSetting returns for a missing key.
     */
    protected boolean parseAppSettings(JSONObject json) {
        int intValue;
        String stringValue;
        boolean changed = false;
        boolean[] optionChanged = new boolean[1];
        intValue = getIntSetting(json, "allow_umsocial");
        if (intValue >= 0 && intValue != allowUmsocial) {
            allowUmsocial = intValue;
            changed = true;
        }
        int umsocial = getIntSetting(json, "allow_umsocial");
        if (umsocial >= 0 && umsocial != allowUmsocial) {
            allowUmsocial = umsocial;
            changed = true;
        }
        int insideDm = getIntSetting(json, "allow_inside_download_manager");
        // Only positive values are taken, so 0 from the server cannot switch the inside download
        // manager off here; the launcher-ads check below follows the same rule.
        if (insideDm > 0 && insideDm != allowInsideDownloadManager) {
            allowInsideDownloadManager = insideDm;
            changed = true;
        }
        int allowLauncherAdsValue = getIntSetting(json, "allow_launcher_ads");
        if (allowLauncherAdsValue > 0 && allowLauncherAdsValue != allowLauncherAds) {
            allowLauncherAds = allowLauncherAdsValue;
            changed = true;
        }
        // No range check: a missing key gives -1, which differs from 0, so WebViewFlags turns the
        // fix on.
        int fixImmLeak = getIntSetting(json, "fix_imm_memory_leak");
        if (fixImmLeak != fixImmMemoryLeak) {
            fixImmMemoryLeak = fixImmLeak;
            WebViewFlags.setFixImmLeak(fixImmMemoryLeak != 0);
            changed = true;
        }
        intValue = getIntSetting(json, "max_notify_count");
        if (intValue > 0 && intValue != maxNotifyCount) {
            maxNotifyCount = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "notify_fresh_period");
        if (intValue > 0 && intValue != notifyFreshPeriod) {
            notifyFreshPeriod = intValue;
            changed = true;
        }
        // The leading space in this key matches saveData and loadData; -1 keeps the current value
        // and 0 turns it off.
        intValue = getIntSetting(json, " report_send_html");
        boolean send_html = intValue > 0;
        if (intValue >= 0 && send_html != reportSendHtml) {
            reportSendHtml = send_html;
            changed = true;
        }
        intValue = getIntSetting(json, "close_active_push_alert");
        boolean alert = intValue > 0;
        if (intValue >= 0 && alert != closeActivePushAlert) {
            closeActivePushAlert = alert;
            changed = true;
        }
        long longValue = getLongValue(json, "send_install_apps_interval");
        if (longValue >= 0L && longValue != sendInstallAppsInterval) {
            changed = true;
            sendInstallAppsInterval = longValue;
        }
        longValue = getLongValue(json, "send_recent_apps_interval");
        if (longValue >= 0L && longValue != sendRecentAppsInterval) {
            changed = true;
            sendRecentAppsInterval = longValue;
        }
        intValue = getIntSetting(json, "use_weibo_sdk");
        if (intValue != useWeiboSdk && intValue >= 0) {
            changed = true;
            useWeiboSdk = intValue;
        }
        intValue = getIntSetting(json, "notify_platform_expired_period");
        if (intValue > -1 && intValue != notifyPlatformExpiredPeriod) {
            changed = true;
            notifyPlatformExpiredPeriod = intValue;
        }
        // Any difference counts as changed, and the stored value is raised to at least 10000: 5000
        // or a missing key (-1) becomes 10000, while 20000 stays 20000.
        long browserInfoInterval = getLongValue(json, "send_browser_info_interval");
        if (browserInfoInterval != sendBrowserInfoInterval) {
            changed = true;
            sendBrowserInfoInterval = (browserInfoInterval <= 10000L ? 10000L : browserInfoInterval);
        }

        JSONArray array;
        try {
            String url = "";
            // A missing key compares as "", so removing the list from settings clears
            // interceptUrlList and the saved text.
            array = json.optJSONArray("intercept_urls");
            if (array != null) {
                url = array.toString();
            }
            if (!url.equals(interceptUrls)) {
                interceptUrlList.clear();
                interceptUrls = url;
                changed = true;
                addStringsFromArray(array, interceptUrlList);
            }
        } catch (Exception e) {
        }

        try {
            String urls = "";
            array = json.optJSONArray("download_white_list");
            if (array != null) {
                urls = array.toString();
            }
            if (!urls.equals(downloadWhiteList)) {
                downloadWhiteUrlList.clear();
                downloadWhiteList = urls;
                changed = true;
                addStringsFromArray(array, downloadWhiteUrlList);
            }
        } catch (Exception e) {
        }

        intValue = getIntSetting(json, "force_js_permission");
        if (intValue != forceJsPermission) {
            forceJsPermission = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "allow_html_video");
        // Any value other than 0, including -1 for a missing key, allows HTML video.
        send_html = intValue != 0;
        if (send_html != allowHtmlVideo) {
            allowHtmlVideo = send_html;
            changed = true;
        }
        // optInt with its 0 default, so a missing key turns this flag off instead of using -1.
        intValue = json.optInt("force_no_hw_acceleration");
        if (intValue != forceNoHwAcceleration) {
            forceNoHwAcceleration = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "impression_policy");
        if (intValue != impressionPolicy) {
            impressionPolicy = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "");
        if (intValue != webViewTweakFlag) {
            webViewTweakFlag = intValue;
            WebViewTweaks.setWebViewFlag(intValue);
            changed = true;
        }
        intValue = getIntSetting(json, "tweak_webview_devicemotion");
        if (intValue != tweakWebviewDevicemotion) {
            tweakWebviewDevicemotion = intValue;
            WebViewTweaks.setTweakDeviceMotion(intValue);
            changed = true;
        }
        intValue = getIntSetting(json, "tweak_webview_drawing_cache");
        if (intValue != tweakWebviewDrawingCache) {
            tweakWebviewDrawingCache = intValue;
            WebViewTweaks.setTweakDrawingCache(intValue);
            changed = true;
        }
        intValue = getIntSetting(json, "video_statistics_flag");
        if (intValue != videoStatisticsFlag) {
            videoStatisticsFlag = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "video_diagnosis_flag");
        if (intValue > -1 && intValue != videoDiagnosisFlag) {
            videoDiagnosisFlag = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "video_play_retry_interval");
        if (intValue != videoPlayRetryInterval) {
            videoPlayRetryInterval = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "video_play_retry_policy");
        if (intValue != videoPlayRetryPolicy) {
            videoPlayRetryPolicy = intValue;
            changed = true;
        }
        intValue = getIntSetting(json, "show_video_seekbar");
        if (intValue != showVideoSeekbar) {
            showVideoSeekbar = intValue;
            changed = true;
        }
        stringValue = getStringSetting(json, "download_white_list_file_url");
        if (!StringUtils.equal(stringValue, downloadWhiteListUrl)) {
            downloadWhiteListUrl = stringValue;
            changed = true;
        }
        // The md5 is stored only when a reload is launched, so a new md5 seen within a day of the
        // last download stays pending and is compared again on the next settings result.
        stringValue = getStringSetting(json, "download_white_list_file_md5");
        long endTime = System.currentTimeMillis();
        if (!StringUtils.equal(stringValue, downloadWhiteListMd5)) {
            // refresh the downloaded white list at most once a day
            if ((endTime - downloadWhiteListTime) > 86400000L) {
                downloadWhiteListMd5 = stringValue;
                loadDownloadWhiteList();
                changed = true;
            }
        }

        // getStringSetting returns "" for a missing key, so absent templates clear shareTemplates.
        String temp = this.getStringSetting(json, "share_templates");
        if (temp == null) {
            temp = "";
        }
        if (!temp.equals(shareTemplates)) {
            changed = true;
            shareTemplates = temp;
        }

        // The same one-element array is reused for each of the four report menus; each result is
        // checked before the next call overwrites it.
        reportOptionsStr = readStringChanged(optionChanged, json, "report_options", reportOptionsStr);
        if (optionChanged[0]) {
            reportOptions = null;
            changed = true;
        }
        reportUserOptionsStr = readStringChanged(optionChanged, json, "report_user_options",
                reportUserOptionsStr);
        if (optionChanged[0]) {
            reportUserOptions = null;
            changed = true;
        }
        reportVideoOptionsStr = readStringChanged(optionChanged, json, "report_video_options",
                reportVideoOptionsStr);
        if (optionChanged[0]) {
            reportVideoOptions = null;
            changed = true;
        }
        reportCommentOptionsStr = readStringChanged(optionChanged, json, "report_comment_options",
                reportCommentOptionsStr);
        if (optionChanged[0]) {
            reportCommentOptions = null;
            changed = true;
        }

        // Null when the key is missing; getHttpReferer then returns its built-in default.
        String httpReferer = json.optString("http_referer", null);
        if (!StringUtils.equal(httpReferer, this.httpReferer)) {
            this.httpReferer = httpReferer;
            changed = true;
        }

        intValue = getIntSetting(json, "enable_smalll_video");
        if (intValue > -1 && intValue != enableSmallVideo) {
            enableSmallVideo = intValue;
            changed = true;
        }

        // Assigned without marking changed; saveData does not store it.
        this.loadThirdpartyLib = json.optInt("load_thirdparty_lib", -1);

        // optInt defaults to 0 here, and isTaoBaoSdkEnabled treats 0 as enabled, so a missing key
        // enables that SDK.
        int taobaoDisable = json.optInt("taobao_sdk_disable");
        if (Logger.debug()) {
            Logger.d("", "get mTaoBaoSdkDisable = " + taobaoDisable);
        }
        if (taobaoDisable != taobaoSdkDisable) {
            taobaoSdkDisable = taobaoDisable;
            changed = true;
        }
        String sdkParam = json.optString("", "");
        if (Logger.debug()) {
            Logger.d("", "" + sdkParam);
        }
        if (sdkParam != null && !sdkParam.equals(taobaoSdkParam)) {
            changed = true;
            taobaoSdkParam = sdkParam;
        }
        long refreshInterval = json.optLong("taobao_sdk_refresh_interval");
        if (Logger.debug()) {
            Logger.d("", "get mTaoBaoRefreshInterval = " + refreshInterval);
        }
        if (refreshInterval != taobaoRefreshInterval) {
            taobaoRefreshInterval = refreshInterval;
            changed = true;
        }
        long timeLimitWifi = getLongValue(json, "wap_load_time_limit_wifi");
        if (timeLimitWifi != wapLoadTimeLimitWifi) {
            wapLoadTimeLimitWifi = timeLimitWifi;
            changed = true;
        }
        long timeLimitMobile = getLongValue(json, "wap_load_time_limit_mobile");
        if (timeLimitMobile != wapLoadTimeLimitMobile) {
            wapLoadTimeLimitMobile = timeLimitMobile;
            changed = true;
        }
        // Taken when 0 or more but without setting changed, so this value alone does not trigger a
        // save.
        intValue = getIntSetting(json, "webview_destroy_mode");
        if (intValue != webviewDestroyMode && intValue >= 0) {
            webviewDestroyMode = intValue;
        }
        int updateSdkDefault = useUpdateSdkDefault ? 2 : 1;
        int newUpdateSdk = json.optInt("update_sdk", updateSdkDefault);
        if (newUpdateSdk != updateSdk) {
            updateSdk = newUpdateSdk;
            changed = true;
        }
        // On a real change the static flag is updated, refreshNotifyEnable recomputes the notify
        // default, and push is restarted only if it was disabled before (last value 0 or less).
        int notifyDefault = sDefaultNotifyEnable ? 1 : 0;
        int newAllowSettingsNotify = json.optInt("allow_settings_notify_enable", notifyDefault);
        if (newAllowSettingsNotify != sAllowSettingsNotify && newAllowSettingsNotify >= 0) {
            int lastAllowSettingsNotify = sAllowSettingsNotify;
            sAllowSettingsNotify = newAllowSettingsNotify;
            refreshNotifyEnable(context);
            PushManager.getInstance().setNotifyEnabled(context, AppLog.getUserId(), isNotifyEnabled());
            refreshPushService(lastAllowSettingsNotify <= 0);
            PushManager.getInstance().setShutOnStopService(context, isPushServiceAllowed() ? 1 : 0);
            changed = true;
        }
        int pushRawValue = 0;
        if (getShutPushType() == ShutPushType.CLOSE_SERVICE) {
            pushRawValue = 1;
        }
        // Negative values are ignored; the default follows getShutPushType, so a missing key gives
        // 1 when push closes with the service.
        int pushService = json.optInt("shut_push_on_stop_service", pushRawValue);
        if (pushService != shutPushOnStopService && pushService >= 0) {
            shutPushOnStopService = pushService;
            changed = true;
        }
        String uninstallQuestionUrl = json.optString("uninstall_question_url",
                AppConfig.DEFAULT_UNINSTALL_URL);
        if (uninstallQuestionUrl != null && !uninstallQuestionUrl.equals(this.uninstallQuestionUrl)) {
            this.uninstallQuestionUrl = uninstallQuestionUrl;
            changed = true;
        }
        intValue = getIntSetting(json, "use_sys_notification_style");
        if (intValue > -1 && intValue != useSysNotificationStyle) {
            useSysNotificationStyle = intValue;
            changed = true;
        }
        return changed;
    }

    protected boolean getBooleanValue(JSONObject json, String key) {
        return JsonUtils.optBoolean(json, key, false);
    }

    /**
     * The flag is the first-load marker from applySettingsResult, so defaults apply only once.
     * Only switching shareWhenFavor on is possible: a value of 1 turns it on and returns true;
     * anything else returns false.
     */
    protected boolean parseUserSettings(JSONObject json, boolean changed) {
        if (!changed) {
            return false;
        }
        int value = getIntSetting(json, "repost_favor");
        if (!shareWhenFavor && value == 1) {
            shareWhenFavor = true;
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * True only when useWeiboSdk is exactly 1 and third-party libraries were not disabled by
     * setStaticSwitches.
     */
    public boolean isAllowThirdPartyLib() {
        return useWeiboSdk == 1 && !disableThirdParty;
    }

    public boolean hasAgreedProtocol() {
        return this.hasAgreeProtocol;
    }

    /**
     * Reads preferences on every call and caches the result in the field; the time getter below
     * does the same.
     */
    public String getLastShowGuideApp() {
        lastShowGuideApp = context.getSharedPreferences("app_setting", 0).getString("last_show_guide_app", "");
        return lastShowGuideApp;
    }

    public Long getLastShowGuideAppTime() {
        lastShowGuideAppTime = context.getSharedPreferences("app_setting", 0).getLong("last_show_guide_app_time", 0L);
        return lastShowGuideAppTime;
    }

    public long getGuideAppTime() {
        return this.guideAppTime;
    }

    public Fragment createAccountFragment() {
        return new DefaultFragment();
    }

    public boolean hasAccountFragment() {
        return false;
    }

    public Fragment createMineFragment() {
        return new DefaultFragment();
    }

    public Fragment createUserHomeFragment() {
        return new SettingsFragment();
    }

    public String getFeedbackAppKey() {
        return "newsapp_android";
    }

    /**
     * -1 for a missing or non-numeric key; many parse rules rely on that sentinel.
     */
    protected int getIntSetting(JSONObject json, String settingsName) {
        return json.optInt(settingsName, -1);
    }

    public MessageIdSet.MessageId getMessageId(MessageIdSet.MessageId messageId) {
        return this.notifyMessageIds.get(messageId);
    }

    public ModuleManager getModule(ItemType itemType) {
        return null;
    }

    /**
     * Notifies listeners at once and schedules UpdateCheckTask after the UpdateManager delay: a
     * delay of 30 seconds posts it 30000 ms later.
     */
    @Override
    public void onSettingsPrepared() {
        notifySettingsListeners();
        int interval = UpdateManager.getInstance().getCheckDelaySeconds();
        handler.postDelayed(new UpdateCheckTask(this), interval * 1000);
    }

    @Override
    public void onActionReceived(long id, String action, JSONObject extra) {
        ActionManager.getInstance().handleAction(id, action, extra, getModule(null));
    }

    /**
     * Adds the time since the matching resume, in whole seconds, to both foreground totals:
     * resumed at 10000 ms and paused at 13500 ms adds 3.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof TrackableActivity && ((TrackableActivity) activity).isTrackEnabled()) {
            AppLog2.onPause(activity);
        }
        long currentTime = System.currentTimeMillis();
        Activity lastActivity = activityRef != null ? activityRef.get() : null;
        // seconds spent in the activity; falls back to fixed values when unknown or too short
        long duration = 5L;
        if (lastActivity != null && lastActivity == activity) {
            duration = (currentTime - lastResumeTime) / 1000L;
            if (duration <= 0L) {
                duration = 2L;
            }
        }
        totalForegroundTime += duration;
        foregroundTimeSum = duration + foregroundTimeSum;
        lastPauseTime = currentTime;
        if (activityRef != null) {
            activityRef.clear();
        }
        shareManager.onActivityPaused(activity);
        // Mirrors the ResumeGuard check in onActivityResumed, so push sees only pauses whose
        // resumes were tracked.
        boolean resumeTracked = !(activity instanceof ResumeGuard && !((ResumeGuard) activity).isResumeTracked());
        if (resumeTracked) {
            PushManager.getInstance().onActivityPaused(activity);
        }
        // Settings marked dirty by in-memory setters are written here, so a pause is the normal
        // point where they reach preferences.
        if (settingsDirty) {
            saveSettings(activity);
            settingsDirty = false;
        }
    }

    /**
     * Called once from the first onSettingsRefresh, after preferences are loaded, because the push
     * flags below read notifyEnabled and shutPushOnStopService.
     */
    protected void initApp(Context ct) {
        int shutFlag = 0;
        AppLog2.init(getAppContext().getAppId(), ct, "", false);
        AppLog.init(ct);
        ActivityTracker.getInstance(ct).start(ct instanceof Activity);
        // A static field, so the last initialised app name is what every CacheCalculator sees.
        CacheCalculator.appName = appName;

        lastSettingsTime = System.currentTimeMillis();

        PushManager.getInstance().setNotifyEnabled(this.context, AppLog.getUserId(), isNotifyEnabled());
        if (isPushServiceAllowed()) {
            shutFlag = 1;
        }
        PushManager.getInstance().setShutOnStopService(this.context, shutFlag);
        PushManager.getInstance().handleAppStart(ct, 2);

        initAds();
    }

    public void removeAdItem(AdItemInfo adItemInfo) {
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            moduleManager.removeAd(adItemInfo);
        }
    }

    /**
     * Same effect as addActivityListener; both append to activityListeners.
     */
    public void registerActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
    }

    /**
     * A JSON failure is logged and the item skipped, so the sync sends the remaining items.
     */
    protected void addSettingItem(String s, int v) {
        try {
            settingsJson.put(s, v);
        } catch (Exception e) {
            Logger.w("BaseAppData", "addSettingItem exception: " + e);
        }
    }

    public int getMaxNotifyCount() {
        return this.maxNotifyCount;
    }

    public int getNotifyFreshPeriod() {
        return this.notifyFreshPeriod;
    }

    public boolean isSlideHintShowed() {
        return this.slideHintShowed;
    }

    public boolean isCommentHintShowed() {
        return this.commentHintShowed;
    }

    public long getWapLoadTimeLimitWifi() {
        return this.wapLoadTimeLimitWifi;
    }

    public long getWapLoadTimeLimitMobile() {
        return this.wapLoadTimeLimitMobile;
    }

    public boolean isAppShortcutShowed() {
        return this.appShortcutShowed;
    }

    /**
     * Calls onRefresh on each non-null listener in registration order.
     */
    public void notifyActivityListeners() {
        for (ActivityListener listener : activityListeners) {
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    public Activity getActivity() {
        return this.activityRef != null ? this.activityRef.get() : null;
    }

    /**
     * Drops share state and cached ads; nothing is saved here.
     */
    public void onAppBackgroundCleanup() {
        this.shareManager.clear();
        AdCache.getInstance(context).clear();
    }

    /**
     * A second call while loading, or an empty URL, does nothing; message 106 or 107 clears
     * whiteListLoading when the download ends.
     */
    public void loadDownloadWhiteList() {
        if (whiteListLoading || StringUtils.isEmpty(downloadWhiteListUrl)) {
            return;
        }

        whiteListLoading = true;
        new WhiteListLoader(context, handler, downloadWhiteListUrl).launch();
    }

    public long getLastPauseTime() {
        return this.lastPauseTime;
    }

    /**
     * Runs on the main looper after a calculation, reporting the combined size with the request
     * number last handed out.
     */
    void notifyCacheListeners() {
        long size = getTotalCacheSize();
        for (CacheSizeListener listener : cacheSizeListeners) {
            if (listener != null) {
                listener.onCacheSizeCalculated(cacheCalcCount, size);
            }
        }

        synchronized (cacheLock) {
            // a request arrived while calculating, so calculate again
            if (cacheRequestCount != cacheCalcCount) {
                cacheCalcCount = cacheRequestCount;
                CacheCalculator calculator = null;
                // The rerun uses the calculator from the latest request; if it has been collected,
                // the method returns with the counts already equal, so no later call reruns it.
                if (cacheCallbackRef != null) {
                    calculator = cacheCallbackRef.get();
                }
                if (calculator == null) {
                    return;
                }
                new CacheSizeThread(calculator).start();
            }
        }
    }

    /**
     * Sum of the instance result and the static global counter; the global part is 0 right after
     * each calculation.
     */
    public long getTotalCacheSize() {
        return cacheSize.get() + sGlobalCacheSize.get();
    }

    protected void notifySettingsListeners() {
        for (SettingsChangeListener listener : settingsListeners) {
            if (listener != null) {
                listener.onSettingsChanged();
            }
        }
    }

    public int getNotifyPlatformExpiredPeriod() {
        return this.notifyPlatformExpiredPeriod;
    }

    /**
     * Returns false when the channel equals any AppConfig.EXCLUDED_BRANDS entry, ignoring case, or
     * when third-party libraries are disabled; true otherwise.
     */
    public boolean isExcludedBrand() {
        String brand = appContext.getChannel();
        String[] brands = AppConfig.EXCLUDED_BRANDS;
        int length = brands.length;
        for (int i = 0; i < length; i++) {
            if (brands[i].equalsIgnoreCase(brand)) {
                return false;
            }
        }
        if (disableThirdParty) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False for channels in AppConfig.UPDATE_BRANDS; for others true only when updateSdk is
     * exactly 1.
     */
    public boolean isUpdateDisabledBrand() {
        String deviceBrand = appContext.getChannel();

        String[] brands = AppConfig.UPDATE_BRANDS;
        for (String brand : brands) {
            if (brand.equalsIgnoreCase(deviceBrand)) {
                return false;
            }
        }
        return updateSdk == 1;
    }

    /**
     * False for listed update channels; for others true when updateSdk is neither 0 nor -1, so 1
     * and 2 both count.
     */
    public boolean isUpdateEnabledBrand() {
        String brand = appContext.getChannel();
        String[] brands = AppConfig.UPDATE_BRANDS;
        int length = brands.length;
        for (int i = 0; i < length; i++) {
            if (brands[i].equalsIgnoreCase(brand)) {
                return false;
            }
        }
        return updateSdk != 0 && updateSdk != -1;
    }

    /**
     * updateSdk -1 or 0 gives the no-op checker; 2 tries to load the checker class by reflection
     * and falls back to SSUpdateChecker if that throws; any other value uses SSUpdateChecker
     * directly.
     */
    public UpdateChecker createUpdateChecker() {
        if ((updateSdk == -1) || (updateSdk == 0)) {
            return UpdateChecker.NO_OP;
        }
        if (updateSdk == 2) {
            try {
                return (UpdateChecker) Class.forName("com.ss.android.common.update.MMUpdateChecker").newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return new SSUpdateChecker();
    }

    public int getVideoStatisticsFlag() {
        return this.videoStatisticsFlag;
    }

    public boolean isVideoDiagnosisEnabled() {
        return this.videoDiagnosisFlag == 1;
    }

    /**
     * Returns false for listed channels, when the check is disabled, when the reflective class
     * lookup succeeds, or when the Build.DISPLAY or Build.USER markers match; true otherwise,
     * including when reading Build fields throws.
     */
    public boolean isFlymeDevice() {
        String brand = appContext.getChannel();

        String[] brands = AppConfig.FLYME_BRANDS;
        for (String brandItem : brands) {
            if (brandItem.equalsIgnoreCase(brand)) {
                return false;
            }
        }

        if (flymeCheckDisabled) {
            return false;
        }

        try {
            Class<?> c = Class.forName("");
            if (c != null) {
                return false;
            }
        } catch (Exception e) {
        }

        try {
            if (Build.DISPLAY.indexOf("Flyme") >= 0) {
                return false;
            } else if (Build.USER.equals("flyme")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isOnlineEnabled() {
        return true;
    }

    /**
     * Only values above 0 force it; -1 and 0 both read as off.
     */
    public boolean isForceJsPermission() {
        return this.forceJsPermission > 0;
    }

    public boolean isHtmlVideoAllowed() {
        return allowHtmlVideo;
    }

    public boolean isExtraFeatureEnabled() {
        return false;
    }

    public String getExtraUrl() {
        return null;
    }

    public int getLastVersionCode() {
        return this.lastVersionCode;
    }

    public String getContactInfo() {
        return this.contactInfo;
    }

    /**
     * A null referer, which parseAppSettings stores when the key is missing, yields the built-in
     * default string instead.
     */
    public String getHttpReferer() {
        return this.httpReferer == null ? "http://nativeapp.example" : this.httpReferer;
    }

    public ShareManager getShareManager() {
        return this.shareManager;
    }

    public List<ReportMenu.Item> getCachedReportOptions() {
        return this.reportOptions;
    }

    /**
     * Parses once and caches; an empty or invalid string yields an empty list, which stays cached
     * until parseAppSettings resets it.
     */
    public List<ReportMenu.Item> getReportOptions() {
        if (this.reportOptions != null) {
            return this.reportOptions;
        }

        this.reportOptions = new ArrayList<>();
        parseActionList(this.reportOptionsStr, this.reportOptions);
        return this.reportOptions;
    }

    public List<ReportMenu.Item> getReportUserOptions() {
        if (this.reportUserOptions != null) {
            return this.reportUserOptions;
        }
        this.reportUserOptions = new ArrayList<>();
        parseActionList(this.reportUserOptionsStr, this.reportUserOptions);
        return this.reportUserOptions;
    }

    public List<ReportMenu.Item> getReportCommentOptions() {
        if (this.reportCommentOptions != null) {
            return this.reportCommentOptions;
        }
        this.reportCommentOptions = new ArrayList<>();
        parseActionList(this.reportCommentOptionsStr, this.reportCommentOptions);
        return this.reportCommentOptions;
    }

    /**
     * Throws rather than returning null, so callers such as isAllowNetwork get an exception when
     * ai was null.
     */
    public AppInfo getAppContext() {
        if (appContext == null) {
            Logger.e("AppData", "appContxt not init");
            throw new IllegalStateException("appContxt not init");
        } else {
            return appContext;
        }
    }

    /**
     * Formats "version Build channel_release": version "5.1", channel "store" and release_build
     * "abc" give "5.1 Build store_abc"; a null version name becomes "1.0".
     */
    public String getVersionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        String appVersionName = appContext.getVersion();
        if (appVersionName == null) {
            appVersionName = "1.0";
        }
        sb.append(appVersionName);
        sb.append(" Build ").append(appContext.getChannel()).append("_");
        sb.append(AppConfigUtils.getInstance(context).getString("release_build", ""));
        return sb.toString();
    }

    /**
     * Joins "name-size" pairs with "|", skipping unnamed items and printing negative sizes as 0:
     * [("img", 1024), ("", 5), ("db", -3)] gives "img-1024|db-0". A null or empty list gives "".
     */
    public final String getPrintableCacheInfo() {
        List<ReportItem> itemList = getCacheInfoList();
        if (itemList == null || itemList.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (ReportItem item : itemList) {
                if (StringUtils.isEmpty(item.name)) {
                    continue;
                }
                long size = item.size;
                if (size < 0L) {
                    size = 0L;
                }
                if (!first) {
                    builder.append("|");
                }
                first = false;
                builder.append(item.name).append("-").append(size);
            }
            return builder.toString();
        }
    }

    protected List<ReportItem> getCacheInfoList() {
        return null;
    }

    public String getRecommend() {
        return this.recommend;
    }

    public boolean isCustomFlag() {
        return this.customFlag;
    }

    public long getLastGetAllFeedbackTime() {
        return this.lastGetAllFeedbackTime;
    }

    public boolean isShowLoginDlgWhenFavor() {
        return this.showLoginDlgWhenFavor;
    }

    public long getLastSignTime() {
        return this.lastSignTime;
    }

    /**
     * Sends only the keys changed since the last sync.
     */
    public void syncSettings() {
        syncSettingsToServer(false);
    }

    /**
     * The per-user flag counts only while settings notifications are allowed; otherwise the answer
     * is false whatever notifyEnabled holds.
     */
    public boolean isNotifyEnabled() {
        if (isAllowSettingsNotify(this.context)) {
            return notifyEnabled;
        } else {
            return false;
        }
    }

    /**
     * False only when settings notifications are allowed and shutPushOnStopService is 0 or less;
     * with notifications disallowed, or a value of 1, it is true.
     */
    public boolean isPushServiceAllowed() {
        if (isAllowSettingsNotify(context) && shutPushOnStopService <= 0) {
            return false;
        }
        return true;
    }

    /**
     * When push service is not allowed the answer is true; otherwise it follows isNotifyEnabled.
     */
    public boolean isNotifyAllowed() {
        if (isPushServiceAllowed()) {
            return isNotifyEnabled();
        } else {
            return true;
        }
    }

    public int getKeepNotifyCount() {
        return this.keepNotifyCount;
    }

    public CommentActivity.CommentFactory createCommentFactory(Activity activity) {
        return null;
    }

    protected String getStringSetting(JSONObject json, String settingsName) {
        return json.optString(settingsName);
    }

    public List<AdItem> getAdList(long id, int size) {
        List<AdItem> list = null;
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            list = moduleManager.getAdList(id, size);
        }
        return list;
    }

    /**
     * Calls listeners in order with no null check, unlike the other notify methods here.
     */
    public void notifyDataChangeListeners(long value) {
        for (DataChangeListener listener : dataChangeListeners) {
            listener.onDataChanged(value);
        }
    }

    /**
     * Writes the preference at once and marks the key for sync; the overload without a Context
     * only sets settingsDirty.
     */
    public void setShareWhenFavor(Context context, boolean value) {
        changedSettingKeys.add("repost_favor");
        this.shareWhenFavor = value;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("share_when_favor", this.shareWhenFavor);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void addMessageId(MessageIdSet.MessageId msgId) {
        notifyMessageIds.add(msgId);
    }

    public void setReportOptionsList(List<ReportMenu.Item> list) {
        this.reportOptions = list;
    }

    /**
     * reason is not consulted; only closeActivePushAlert decides.
     */
    public boolean isPushAlertAllowed(String reason) {
        if (!closeActivePushAlert) {
            return true;
        }
        return false;
    }

    public boolean isSettingsCheckDone() {
        return this.settingsCheckDone;
    }

    public boolean isAppLinkEnabled() {
        return true;
    }

    protected String getDefaultShareTemplates() {
        return "";
    }

    protected boolean getDefaultReportSendHtml() {
        return true;
    }

    public long getSendRecentAppsInterval() {
        return this.sendRecentAppsInterval;
    }

    public long getSendInstallAppsInterval() {
        return this.sendInstallAppsInterval;
    }

    /**
     * Values below 1, including 0, disallow; the field starts at 1 and loadData defaults to 1.
     */
    public boolean isInsideDownloadManagerAllowed() {
        synchronized (settingsLock) {
            if (allowInsideDownloadManager < 1) {
                return false;
            }
            return true;
        }
    }

    public boolean isLauncherAdsAllowed() {
        synchronized (settingsLock) {
            if (allowLauncherAds < 1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Only exactly 0 enables the SDK; loadData defaults to 1 (disabled), whereas a server JSON
     * without the key gives 0.
     */
    public boolean isTaoBaoSdkEnabled() {
        return taobaoSdkDisable == 0;
    }

    /**
     * Unknown values, including -1, fall back to 2.
     */
    public int getWebViewDestroyMode() {
        if ((this.webviewDestroyMode != 1) && (this.webviewDestroyMode != 0) && (this.webviewDestroyMode != 2)) {
            return 2;
        }
        return this.webviewDestroyMode;
    }

    /**
     * Maps mode 2 to 1 and modes 0 and 1 to 0.
     */
    public int getWebViewDestroyModeValue() {
        return getWebViewDestroyMode() == 2 ? 1 : 0;
    }

    protected void onStartupNotify() {
    }

    public PushSettingsFragment createPushFragment() {
        return new PushSettingsFragment();
    }

    public String getPackageName() {
        return context == null ? null : context.getPackageName();
    }

    public String getWxAppId() {
        return this.wxAppId;
    }

    public String getPrimaryExtra() {
        return this.primaryExtra;
    }

    public String getSecondaryExtra() {
        return this.secondaryExtra;
    }

    public boolean isSplashEnabled() {
        return true;
    }

    /**
     * Any value other than 0, including the -1 default, installs the system http.agent as the
     * default user agent.
     */
    protected void updateNetworkAgent() {
        if (this.unifyApiUseragent != 0) {
            NetworkUtils.setDefaultUserAgent(getUserAgent());
        }
    }

    protected String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Handled as case 105 in handleMsg, which calls initAdSdk on the main looper.
     */
    public void requestInitAdSdk() {
        handler.obtainMessage(105).sendToTarget();
    }

    public boolean isNightMode() {
        return NightModeHelper.isNightMode();
    }

    public WebViewClient getWebViewClient() {
        return null;
    }

    public String getCustomUrl() {
        return null;
    }

    /**
     * Positive values enable the custom style; 0 and -1 leave it off.
     */
    public boolean isCustomStyleEnabled() {
        if (useSysNotificationStyle > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 for a missing key; callers that check for 0 or more treat it as absent.
     */
    protected long getLongValue(JSONObject json, String settingsName) {
        return json.optLong(settingsName, -1L);
    }

    public List<AdCoverItem> getAdCoverList(long id, int size) {
        List<AdCoverItem> list = null;
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            list = moduleManager.getAdCoverList(id, size);
        }
        return list;
    }

    public void setLastShowGuideAppTime(long time) {
        lastShowGuideAppTime = time;
        SharedPreferences.Editor editor = context.getSharedPreferences("app_setting", 0).edit();
        editor.putLong("last_show_guide_app_time", lastShowGuideAppTime);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Launches a fetch only when more than 3600000 ms (one hour) passed since the last result and
     * more than 120000 ms (two minutes) since the last launch, with network available; the launch
     * time is stored first so quick repeated resumes do not launch again.
     */
    public void checkSettingsUpdate(Activity activity) {
        long current = System.currentTimeMillis();
        if (activity != null && !settingsFetching && current - lastSettingsUpdateTime > 3600000L
                && NetworkUtils.isNetworkAvailable(activity) && current - lastNetworkCheckTime > 120000L) {
            lastNetworkCheckTime = current;
            // Asks for default user settings while none have been applied yet.
            new SettingsFetcher(this.context, this.handler, !defaultSettingLoaded).launch();
        }
    }

    public void setShareWhenFavorShowed(Context context, boolean value) {
        this.shareWhenFavorShowed = value;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("share_when_favor_showed", this.shareWhenFavorShowed);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setAdList(List<AdItem> adList) {
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            moduleManager.setAdList(adList);
        }
    }

    public void setGuideAppTime(long time) {
        this.guideAppTime = time;
    }

    public void setAdCoverList(List<AdCoverItem> adCoverList) {
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            moduleManager.setAdCoverList(adCoverList);
        }
    }

    /**
     * Without a configured app id no API object is created and callers get null.
     */
    public IWXAPI createWxApi(Context context) {
        return StringUtils.isEmpty(this.wxAppId) ? null : WXAPIFactory.createWXAPI(context, this.wxAppId, true);
    }

    public void setLastSignTime(long time) {
        lastSignTime = time;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putLong("last_sign_time", lastSignTime);
        SharedPrefsEditorCompat.apply(editor);
    }

    protected void setLastSendUserSettingsTime(long time) {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putLong("last_send_user_settings_time", time);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Works only with an Activity context. The version preference is written when it differs, but
     * lastVersionCode itself is not updated here; online config refreshes at most once per 7200000
     * ms (two hours).
     */
    protected void checkVersionAndUpdateOnline(Context c) {
        if (c instanceof Activity) {
            AppLog.checkActivate(c);
            int version = appContext.getVersionCode();
            if (version != lastVersionCode) {
                SharedPreferences.Editor editor = getAppPreferences(context).edit();
                editor.putInt("last_version_code", version);
                SharedPrefsEditorCompat.apply(editor);
            }

            if (NetworkUtils.isNetworkAvailable(c)) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastMobclickUpdateTime) > 7200000L) {
                    MobclickAgent.updateOnlineConfig(c);
                    lastMobclickUpdateTime = currentTime;
                }
            }
        }
    }

    /**
     * The field always changes, but preferences are written only when the value differs from the
     * last saved one.
     */
    public void setSlideHintShowed(Context c, boolean showed) {
        this.slideHintShowed = showed;
        if (this.slideHintShowed == this.slideHintShowedSaved) {
            return;
        }

        this.slideHintShowedSaved = this.slideHintShowed;
        SharedPreferences.Editor editor = getAppPreferences(c).edit();
        editor.putBoolean("slide_hint_showed", this.slideHintShowedSaved);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setLastShowGuideApp(String app) {
        lastShowGuideApp = app;
        SharedPreferences.Editor editor = this.context.getSharedPreferences("app_setting", 0).edit();
        editor.putString("last_show_guide_app", lastShowGuideApp);
        SharedPrefsEditorCompat.apply(editor);
    }

    public AdItemInfo getAdItem(long id) {
        AdItemInfo adItemInfo = null;
        ModuleManager moduleManager = getModule(null);
        if (moduleManager != null) {
            adItemInfo = moduleManager.getAd(id);
        }
        return adItemInfo;
    }

    /**
     * Loading order matters: loadData fills the fields before the session, ad cache and user agent
     * read their state.
     */
    protected void initSettingsFromPrefs(Context c) {
        loadData(c.getSharedPreferences("app_setting", 0));
        SessionManager.getInstance().loadSettings(c);
        AdCache.getInstance(c).load();
        updateNetworkAgent();
    }

    public void setCommentHintShowed(Context c, boolean showed) {
        this.commentHintShowed = showed;
        if (this.commentHintShowed == this.commentHintShowedSaved) {
            return;
        }
        this.commentHintShowedSaved = this.commentHintShowed;
        SharedPreferences.Editor editor = getAppPreferences(c).edit();
        editor.putBoolean("comment_hint_showed", this.commentHintShowedSaved);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Null returns false, and so does any URL that DownloadUtils.isHttpUrl accepts; other URLs
     * match when they start with an intercept prefix.
     */
    public boolean isInterceptUrl(String url) {
        if (url == null) {
            return false;
        }

        if (DownloadUtils.isHttpUrl(url)) {
            return false;
        }

        for (String prefix : interceptUrlList) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main looper for replies from background workers and internal posts; each case
     * either returns or breaks, and none falls through into another.
     */
    @Override
    public void handleMsg(Message msg) {
        int shutFlag = 0;
        switch (msg.what) {
            // Case 101 records the time only when arg1 is 0.
            case 101:
                if (msg.arg1 == 0) {
                    lastTaoBaoTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 102: {
                Activity activity;
                if (activityRef != null) {
                    activity = activityRef.get();
                } else {
                    activity = null;
                }

                // The app counts as active with a live activity or a pause less than 20000 ms (20
                // seconds) ago; only then is the session checked.
                boolean active;
                if (activity != null) {
                    active = true;
                } else if (System.currentTimeMillis() - lastPauseTime < 20000L) {
                    active = true;
                } else {
                    active = false;
                }

                if (active) {
                    SessionWatcher.getInstance(context).check();
                }

                // Push is configured only once both the device id and install id exist; otherwise
                // this registration message does nothing more.
                if (!StringUtils.isEmpty(AppLog.getDeviceId()) && !StringUtils.isEmpty(AppLog.getInstallId())) {
                    PushManager.getInstance().setShutOnStopService(context, isPushServiceAllowed() ? 1 : 0);
                    Map params = new HashMap();
                    params.put("allow_push_service", AppLog.getAllowPushService(2));
                    params.put("http_monitor_port", AppLog.getHttpMonitorPort());
                    PushManager.getInstance().updateConfig(context, AppLog.getUserId(), params);
                    AsyncTaskUtils.execute(new PushStartTask(this), new Void[0]);
                    PushManager.getInstance().registerPush();
                    PushManager.getInstance().startPush(context, 1);
                    PushManager.getInstance().startPush(context, 6);
                    PushManager.getInstance().setUninstallQuestionUrl(context, uninstallQuestionUrl);
                    PushHelper.register(context);
                    return;
                }
                break;
            }
            case 103:
                this.onStartupNotify();
                return;
            case 105:
                this.initAdSdk();
                return;
            // Case 106 carries the downloaded list text; it is parsed into whiteListHosts and
            // saved with commit, which writes synchronously on this thread.
            case 106:
                whiteListLoading = false;
                if (msg.obj instanceof String) {
                    downloadWhiteListStr = (String) msg.obj;
                    loadWhiteListFromJson();
                    downloadWhiteListTime = System.currentTimeMillis();
                    SharedPreferences.Editor editor = getAppPreferences(context).edit();
                    editor.putString("download_white_list_file_str", downloadWhiteListStr);
                    editor.putLong("download_white_list_file_time", downloadWhiteListTime);
                    editor.commit();
                    return;
                }
                break;
            // Download failure: clears the loading guard so a later settings result can retry.
            case 107:
                whiteListLoading = false;
                return;
            // Upload success records the result and time; 10006 is the failure path and only
            // clears the running flag.
            case 10005:
                setSendUserSettingsResult(true);
                setLastSendUserSettingsTime(System.currentTimeMillis());
                settingsRequestRunning = false;
                return;
            case 10006:
                settingsRequestRunning = false;
                return;
            // Fetch success: applies the result, then pushes the possibly updated uninstall URL
            // and push flags to PushManager.
            case 10008:
                this.settingsFetching = false;
                this.settingsCheckDone = true;
                if (msg.obj instanceof SettingsFetcher.Result) {
                    applySettingsResult((SettingsFetcher.Result) msg.obj);
                    PushManager.getInstance().setUninstallQuestionUrl(this.context, this.uninstallQuestionUrl);
                    if (isPushServiceAllowed()) {
                        shutFlag = 1;
                    }
                    PushManager.getInstance().setShutOnStopService(this.context, shutFlag);
                    PushManager.getInstance().setNotifyEnabled(this.context, AppLog.getUserId(), isNotifyEnabled());
                }
                if (pushCallback != null) {
                    pushCallback.onSettingsResult(true);
                    return;
                }
                break;
            // Fetch failure leaves settings as they were but still ends the check.
            case 10009:
                this.settingsFetching = false;
                this.settingsCheckDone = true;
                if (pushCallback != null) {
                    pushCallback.onSettingsResult(false);
                    return;
                }
                break;
            // Only arg1 equal to 1 stores the id, and that saves every setting, not only the id
            // set.
            case 10010:
                if (msg.obj instanceof MessageIdSet.MessageId) {
                    int flag = msg.arg1;
                    MessageIdSet.MessageId messageId = (MessageIdSet.MessageId) msg.obj;
                    if (Logger.debug()) {
                        Logger.d("PushService", "save MessageId = " + messageId.toString());
                    }
                    if (flag == 1) {
                        addMessageId(messageId);
                        saveSettings(this.context);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    protected SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences("app_setting", 0);
    }

    public void onFeedbackTime(long time) {
    }

    /**
     * An empty URL counts as allowed and an empty list as not; otherwise a URL passes when it
     * starts with an entry or its host matches an entry as a domain.
     */
    public boolean isInDownloadWhiteList(String url) {
        if (StringUtils.isEmpty(url)) {
            return true;
        }
        if (downloadWhiteUrlList.isEmpty()) {
            return false;
        }
        String host = null;
        try {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                host = uri.getHost();
            }
        } catch (Exception e) {
            host = null;
        }
        for (String item : downloadWhiteUrlList) {
            if (url.startsWith(item) || hostMatches(host, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches host equal to the domain or a subdomain of it, ignoring case and one leading dot:
     * host "x.y.z" matches ".y.z", while "xy.z" does not match "y.z" because it neither equals it
     * nor ends with ".y.z".
     */
    private static boolean hostMatches(String host, String domain) {
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(domain)) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * The dirty flag is cleared before writing, and the write goes through saveData and
     * SessionManager in one call.
     */
    public void saveSettings(Context context) {
        this.settingsDirty = false;
        SharedPreferences.Editor editor = context.getSharedPreferences("app_setting", 0).edit();
        this.saveData(editor);
        SharedPrefsEditorCompat.apply(editor);
        SessionManager.getInstance().saveSettings(context);
    }

    public void setContactInfo(String info) {
        this.contactInfo = info;
        SharedPreferences.Editor editor = getAppPreferences(this.context).edit();
        editor.putString("contact_info", this.contactInfo);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setRecommend(String value) {
        recommend = value;
    }

    /**
     * Memory only; nothing is written to preferences and settingsDirty stays as it was.
     */
    public void setSlideHintShowed(boolean showed) {
        slideHintShowed = showed;
    }

    /**
     * With no hosts loaded, or for an empty or non-http URL, the answer is true; an http URL
     * passes only when its host matches a listed domain, and a missing host or a parse failure
     * gives false.
     */
    public boolean isUrlInWhiteList(String url) {
        if (this.whiteListHosts != null && !this.whiteListHosts.isEmpty()) {
            if (StringUtils.isEmpty(url)) {
                return true;
            }

            if (!DownloadUtils.isHttpUrl(url)) {
                return true;
            }

            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    String host = uri.getHost();
                    if (!StringUtils.isEmpty(host)) {
                        for (String item : this.whiteListHosts) {
                            if (hostMatches(host, item)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public boolean handleSchemaUrl(String url) {
        return false;
    }

    public void setPrimaryExtra(String value) {
        this.primaryExtra = value;
    }

    public long getClearCacheTime(Context context) {
        return clearCacheTime;
    }

    public void setSecondaryExtra(String value) {
        this.secondaryExtra = value;
    }

    /**
     * Memory only; the next pause saves it through settingsDirty and the next sync sends it.
     */
    public void setShareWhenFavor(boolean value) {
        changedSettingKeys.add("repost_favor");
        shareWhenFavor = value;
        settingsDirty = true;
    }

    public String returnSame(String str) {
        return str;
    }

    /**
     * Does nothing once checkPreDownload has shown a hint, until that method runs again.
     * Pre-download state restarts for each new update version, and the hint is held back while the
     * pre-download delay is running.
     */
    void checkPreDownloadAndHint(Context context) {
        if (updateHintShown) {
            return;
        }
        UpdateManager manager = UpdateManager.getInstance();
        if (manager.hasUpdate()) {
            long current = System.currentTimeMillis();
            int updateVersionCode = manager.getUpdateVersionCode();
            if (manager.isPreDownload()) {
                if (updateVersionCode != preDownloadVersion) {
                    preDownloadVersion = updateVersionCode;
                    preDownloadDelayDays = manager.getPreDownloadDelayDays();
                    preDownloadDelaySecond = manager.getPreDownloadDelaySeconds();
                    preDownloadStartTime = current;

                    SharedPreferences.Editor editor = getAppPreferences(context).edit();
                    editor.putInt("pre_download_version", preDownloadVersion);
                    editor.putInt("pre_download_delay_days", preDownloadDelayDays);
                    editor.putLong("pre_download_delay_second", preDownloadDelaySecond);
                    editor.putLong("pre_download_start_time", preDownloadStartTime);
                    SharedPrefsEditorCompat.apply(editor);
                }
                if (Logger.debug()) {
                    Logger.i("UpdateHelper", "need pre download, version " + preDownloadVersion +
                            ", delay " + preDownloadDelayDays + ", delay s " + preDownloadDelaySecond
                            + ", start " + preDownloadStartTime);
                }
                if (manager.getDownloadingTask() == null && NetworkUtils.isWifi(context)) {
                    manager.startPreDownload();
                    if (Logger.debug()) {
                        Logger.i("UpdateHelper", "begin pre download");
                    }
                }
            }

            // With a seconds delay of 600 set at start time T, a call at T + 300 s returns;
            // otherwise the day count decides.
            if (preDownloadDelaySecond != -1L) {
                if (manager.isPreDownload() && current - preDownloadStartTime < preDownloadDelaySecond * 1000L) {
                    if (Logger.debug()) {
                        Logger.i("UpdateHelper", "in ore download delay second");
                    }
                    return;
                }
            } else {
                if (manager.isPreDownload() &&
                        current - preDownloadStartTime < preDownloadDelayDays * 24 * 3600 * 1000L) {
                    if (Logger.debug()) {
                        Logger.i("UpdateHelper", "in pre download delay");
                    }
                    return;
                }
            }

            if (Logger.debug()) {
                Logger.i("UpdateHelper",
                        "hint version " + lastHintVersion + ", delay " + hintVersionDelayDays +
                                ", start " + lastHintTime);
            }
            // A new version restarts the backoff at 0 days and time 0, so its first hint can show
            // at once.
            if (updateVersionCode != lastHintVersion) {
                hintVersionDelayDays = 0;
                lastHintTime = 0L;
            }

            // the hint delay doubles each time, up to 16 days
            long delaySeconds = hintVersionDelayDays * 24 * 3600;
            if (current - lastHintTime >= delaySeconds * 1000L) {
                if (NetworkUtils.isWifi(context) || manager.isUpdateReady()) {
                    if (hintVersionDelayDays <= 0) {
                        hintVersionDelayDays = 1;
                    } else {
                        hintVersionDelayDays = hintVersionDelayDays * 2;
                        if (hintVersionDelayDays > 16) {
                            hintVersionDelayDays = 16;
                        }
                    }

                    lastHintVersion = updateVersionCode;
                    lastHintTime = current;

                    SharedPreferences.Editor editor = getAppPreferences(context).edit();
                    editor.putInt("last_hint_version", lastHintVersion);
                    editor.putInt("hint_version_delay_days", hintVersionDelayDays);
                    editor.putLong("last_hint_time", lastHintTime);
                    SharedPrefsEditorCompat.apply(editor);

                    manager.showUpdateDialog(context, true);
                }
            }
        }
    }

    public void setShareWhenFavorShowed(boolean value) {
        shareWhenFavorShowed = value;
        settingsDirty = true;
    }

    /**
     * Like checkPreDownloadAndHint but shows the dialog only for a ready update and leaves
     * hintVersionDelayDays alone; setting updateHintShown then makes checkPreDownloadAndHint skip
     * until this method runs again.
     */
    void checkPreDownload(Context context) {
        updateHintShown = false;
        UpdateManager manager = UpdateManager.getInstance();
        if (manager.hasUpdate()) {
            long current = System.currentTimeMillis();
            int updateVersionCode = manager.getUpdateVersionCode();
            if (manager.isPreDownload()) {
                if (updateVersionCode != preDownloadVersion) {
                    preDownloadVersion = updateVersionCode;
                    preDownloadDelayDays = manager.getPreDownloadDelayDays();
                    preDownloadDelaySecond = manager.getPreDownloadDelaySeconds();
                    preDownloadStartTime = current;
                    SharedPreferences.Editor editor = getAppPreferences(context).edit();
                    editor.putInt("pre_download_version", preDownloadVersion);
                    editor.putInt("pre_download_delay_days", preDownloadDelayDays);
                    editor.putLong("pre_download_delay_second", preDownloadDelaySecond);
                    editor.putLong("pre_download_start_time", preDownloadStartTime);
                    SharedPrefsEditorCompat.apply(editor);
                }
                if (manager.getDownloadingTask() == null && NetworkUtils.isWifi(context)) {
                    manager.startPreDownload();
                }
            }
            if (preDownloadDelaySecond != -1L) {
                if (manager.isPreDownload() && current - preDownloadStartTime < preDownloadDelaySecond * 1000L) {
                    return;
                }
            } else {
                if (manager.isPreDownload() &&
                        current - preDownloadStartTime < preDownloadDelayDays * 24 * 3600 * 1000L) {
                    return;
                }
            }

            if (manager.isUpdateReady()) {
                lastHintVersion = updateVersionCode;
                lastHintTime = current;

                SharedPreferences.Editor editor = getAppPreferences(context).edit();
                editor.putInt("last_hint_version", lastHintVersion);
                editor.putLong("last_hint_time", lastHintTime);
                SharedPrefsEditorCompat.apply(editor);

                manager.showUpdateDialog(context, true);

                updateHintShown = true;
            }
        }
    }

    public Intent createShareIntent(Context context) {
        return null;
    }

    public Intent createAboutIntent(Context context) {
        return null;
    }

    /**
     * Computes the cache size off the main thread and hands follow-up work back to the main looper
     * by posting cacheSizeTask.
     */
    class CacheSizeThread extends Thread {
        final CacheCalculator calculator;

        public CacheSizeThread(CacheCalculator calculator) {
            super("CacheSizeThread");
            this.calculator = calculator;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long size = calculator.calculateCacheSize();
            long endTime = System.currentTimeMillis();
            Logger.d("BaseAppData", "calculate cache size time: " + (endTime - startTime));
            // Stores the result before posting, so main-thread code run from cacheSizeTask reads
            // the new total; the global part is reset to 0 at the same point.
            BaseAppData.this.cacheSizeCalculated = true;
            BaseAppData.this.cacheSize.set(size);
            BaseAppData.sGlobalCacheSize.set(0L);
            BaseAppData.this.handler.post(BaseAppData.this.cacheSizeTask);
        }
    }
}
