/*
 * Holds the app-wide settings and runtime state as the BaseAppData subclass that getInstance hands
 * out. At startup the constructor sets defaults, then loadData replaces most of them with stored
 * preferences, and saveData writes them back under the same keys. parseAppSettings and
 * parseUserSettings merge server JSON into these fields and report whether anything changed. Many
 * setters instead write their own key at once through SharedPrefsEditorCompat.apply. In-memory
 * state lives beside the stored settings: the shared essay cache, saved list positions, per-list
 * refresh times, loaders and listeners. Background work (ugc settings, user settings, essay
 * deletion) runs on threads, and results return through the inherited handler.
 */
package com.ss.android.essay.base.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.ugc.framework.share.interfaces.ShareService;
import com.middleware.module.Module;
import com.ss.android.common.AppInfo;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.cache.MemoryCache;
import com.ss.android.common.util.EventSender;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.AppConfigUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakValueMap;
import com.ss.android.download.DownloadManager;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.channel.ChannelManager;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.LabelInfo;
import com.ss.android.essay.base.feed.data.ListPosition;
import com.ss.android.essay.base.item.EssayItemHandler;
import com.ss.android.essay.base.message.MessageListLoader;
import com.ss.android.essay.base.message.NotifyListLoader;
import com.ss.android.essay.base.pm.chat.ChatManager;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;
import com.ss.android.essay.base.settings.recommend.RecommendActivity;
import com.ss.android.essay.base.settings.sync.UserSettingsThread;
import com.ss.android.essay.base.share.base.ShareHandler;
import com.ss.android.essay.base.user.AccountSettingFragment;
import com.ss.android.essay.base.user.UserHomeFragment;
import com.ss.android.essay.base.web.EssayJsBridge;
import com.ss.android.essay.base.web.WebListener;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.essay.lib.media.chooser.MediaChooser;
import org.apache.http.message.BasicNameValuePair;
import com.ss.android.newmedia.ItemActionHandler;
import com.ss.android.newmedia.ModuleManager;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.newmedia.MediaAppUtil;
import com.ss.android.newmedia.ad.AdArea;
import com.ss.android.newmedia.ad.AdUmengHandleFactory;
import com.ss.android.newmedia.ad.IAdUmengHandle;
import com.ss.android.newmedia.app.JsBridge;
import com.ss.android.newmedia.data.AdsAppBaseActivity;
import com.ss.android.newmedia.recommend.RecommendHelper;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.ItemKey;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.activity.BrowserActivity;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.chatroom.ws.WebSocketManager;
import com.ss.android.usergrowth.ApkChannelReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as a login-state listener in initApp, so onAccountRefresh runs on account
 * changes and forwards login state to the web listeners.
 */
public class AppData extends BaseAppData implements LoginStateListener
{

    // Darkens images by 30 on each color channel
    protected static final ColorFilter DIM_COLOR_FILTER = new ColorMatrixColorFilter(new float[] {
        1.0F, 0.0F, 0.0F, 0.0F, -30F, 0.0F, 1.0F, 0.0F, 0.0F, -30F,
        0.0F, 0.0F, 1.0F, 0.0F, -30F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
    });
    protected boolean appGuideShown = false;
    /**
     * Image loading mode: 1 loads always, 2 (the default) loads only on Wi-Fi, and any other
     * value, such as the 0 set from the user settings, loads never; see shouldLoadImage.
     */
    private int loadImagePref;
    /**
     * Font size choice: 1 is small, 2 is the default middle size, 3 is large; getContentTextSize
     * and getCommentTextSize map it to point sizes.
     */
    private int fontSizePref;
    private boolean autoPlayGif;
    private boolean autoPlayVideo;
    private boolean saveListPosition;
    private boolean recordVideoFirstTime;
    private boolean imageToBeUploaded;
    private String videoPathToBeUploaded;
    private long galleryLastTime;
    private long originImageLastTime;
    private long originEssayLastTime;
    private String ugcDraftContent;
    private String ugcPresetText;
    private String ugcPlaceholder;
    /**
     * Counts slide-back events in onSlideBack; once it passes 2, the slide hint is marked as
     * shown.
     */
    private int slideShowTime;
    private long linkAdRefreshTime;
    private String linkAdJson;
    private long mobileMaxUploadSize;
    private long wifiMaxUploadSize;
    private int lastChooseSex;
    private boolean auditingForGuests;
    private int videoPlaybackLogThreshold;
    private boolean rememberPosition;
    private boolean enableTtMonitor;
    private boolean auditArea;
    private boolean enableTtPlayer;
    private boolean ugcPublishEssayNew = true;
    private boolean ugcVoteEssayNew = true;
    private boolean hasShowRefreshTip = false;
    private boolean ugcVoteSlideGuide = false;
    private boolean inVoteMode = false;
    public boolean active;
    private String gameTitle;
    private String gameUrl;
    private boolean gameNeedLogin;
    private long lastVideoGroupId;
    private int lastVideoPosition;
    /**
     * Gate for getLastVideoGroupId and getLastVideoPosition: while false they report 0 whatever
     * was stored by setLastVideoPlayState.
     */
    private boolean lastVideoStateEnabled;
    private boolean operationEntry;
    private String watermarkUrl;
    private String maskAvatarFileDirPath;
    private String extraLabels;
    /**
     * Label display info keyed by its numeric label, rebuilt by parseExtraLabels from the
     * extra_labels JSON.
     */
    private SparseArray<LabelInfo> labelInfos;
    /**
     * Wall-clock millis of the last applied ugc settings; checkUgcSettings waits 12 hours from it
     * before fetching again.
     */
    private long ugcSettingsFetchTime;
    /**
     * Wall-clock millis of the last ugc settings request; set before the thread starts so repeated
     * resumes within an hour start no second request.
     */
    private long ugcSettingsRequestTime;
    /**
     * Stamped in handleMsg when the user settings reply arrives; tryRefreshUserSettings waits an
     * hour from it.
     */
    private long userSettingsFetchTime;
    /**
     * Stamped by refreshUserSettings; tryRefreshUserSettings waits five minutes from it so a slow
     * reply does not trigger duplicate requests.
     */
    private long userSettingsRequestTime;
    private String categoryEtag;
    private String eventSenderHost;
    /**
     * Millis when eventSenderHost last changed; getEventSenderHost clears the host once this is
     * more than two days old.
     */
    private long eventSenderHostRecordTime;
    private boolean feedChanged;
    /**
     * One NotifyListLoader per type, created lazily by getNotifyLoader and kept for the life of
     * this object.
     */
    private SparseArray<NotifyListLoader> notifyLoaders;
    private MemoryCache<String, Bitmap> bitmapCache;
    private boolean inShareMode;
    private ShareHandler shareHandler;
    private ListenerList<AppDataListener> appDataListeners;
    private boolean allowRefresh;
    private boolean hasNewChannel;
    private int tabPosition;
    private boolean tabLiveNew;
    private long notificationCheckInterval;
    private int enableFabricLibrary;
    private boolean needRefresh;
    private boolean anchorHintShow;
    private String weixinShareStyle;
    private long detailAdTimeout;
    private boolean hasShowSubscribeRedTip;
    private boolean subscribeTipClicked;
    private boolean locationPublic;
    private boolean pmPush;
    private int pmReceiveType;
    private boolean useBaiduLocation;
    private boolean nearbySexFilterTip;
    private boolean showDiscoveryRedPoint;
    private long feedTipRefreshInterval;
    private long feedBadgeRefreshInterval;
    private long backToRecommendInterval;
    private long feedTipDisplayDuration;
    private long messageCheckEnablePushInterval;
    private long messageCheckInterval;
    private long messageCheckInChatInterval;
    private String extraLinkTitle;
    private String extraLinkUrl;
    private boolean extraLinkNeedLogin;
    protected boolean modeSwitched;
    private boolean hasNewDongtai;
    /**
     * Comma-terminated list of refresh-time keys stored under last_refresh_time_ids, so
     * loadRefreshTimes can find every key later; null until loadRefreshTimes runs.
     */
    private StringBuilder refreshTimeIds;
    /**
     * Last refresh time per list, keyed by refreshTimeKey; filled by loadRefreshTimes and only
     * ever moved forward by updateRefreshTime.
     */
    private HashMap<String, Long> lastRefreshTimes;
    private int selectedIndex;
    private ShareModuleHolder shareModuleHolder;
    private boolean wifiAutoPlayRelatedVideo;
    private boolean firstDislikeShow;
    private boolean shareHotCommentGuideShow;
    /**
     * Last leave time per page id; mirrored to preferences with one key per page plus a page-id
     * list so loadData can rebuild it.
     */
    private final Map<Integer, Long> lastLeaveTimestamps;
    /**
     * How many times setRenderFirstFrameMsgNotSent has counted a missing first-frame message;
     * reaching 3 turns canSendRenderFirstFrameMsg off.
     */
    private int renderFirstFrameMsgNotSend;
    private boolean canSendRenderFirstFrameMsg;
    /**
     * Zero means not yet queried; getMaxTextureSize fills it from OpenGL on first use.
     */
    private int maxTextureSize;
    /**
     * A single loader shared by every notification request, whatever type is asked for.
     */
    private MessageListLoader notificationLoader;
    /**
     * Non-notification message loaders, one per type, created lazily in getMessageLoader.
     */
    private SparseArray<MessageListLoader> messageLoaders;
    private boolean essayAutoPosition;
    /**
     * Shared essay copies keyed by item key; mergeItems fills it and updateCachedEssay and
     * getActionSource read it, so feeds see one object per essay while it is still referenced.
     */
    protected WeakValueMap<String, Essay> essayCache;
    /**
     * Saved scroll positions keyed by the string form of the list id; held in memory only.
     */
    protected HashMap<String, ListPosition> listPositions;
    /**
     * Web listeners told of login changes and page or item events; each notify loop skips null
     * entries.
     */
    protected ListenerList<WebListener> webListeners;

    protected AppData(AppInfo appContextInfo, String appName, String versionName)
    {
        // Fields get their first values here, but loadData later overwrites most of them, and some
        // stored defaults differ from these: lastChooseSex falls back to -2 there, tabLiveNew to
        // true, nearbySexFilterTip to false and showDiscoveryRedPoint to true.
        super(appContextInfo, appName, versionName);
        loadImagePref = 2;
        fontSizePref = 2;
        autoPlayGif = true;
        autoPlayVideo = false;
        saveListPosition = true;
        recordVideoFirstTime = true;
        imageToBeUploaded = true;
        videoPathToBeUploaded = null;
        galleryLastTime = 0L;
        originImageLastTime = 0L;
        originEssayLastTime = 0L;
        ugcDraftContent = "";
        ugcPresetText = "";
        ugcPlaceholder = "";
        slideShowTime = 0;
        linkAdRefreshTime = 0L;
        linkAdJson = "";
        mobileMaxUploadSize = 0L;
        wifiMaxUploadSize = 0L;
        lastChooseSex = -1;
        auditingForGuests = false;
        rememberPosition = false;
        enableTtMonitor = false;
        enableTtPlayer = false;
        tabPosition = 0;
        tabLiveNew = false;
        notificationCheckInterval = 0L;
        enableFabricLibrary = 0;
        weixinShareStyle = "normal";
        detailAdTimeout = 0L;
        locationPublic = true;
        pmPush = true;
        pmReceiveType = 0;
        useBaiduLocation = false;
        nearbySexFilterTip = true;
        showDiscoveryRedPoint = false;
        feedTipRefreshInterval = 0L;
        feedBadgeRefreshInterval = 0L;
        backToRecommendInterval = 0L;
        feedTipDisplayDuration = 0L;
        messageCheckEnablePushInterval = 0L;
        messageCheckInterval = 0L;
        messageCheckInChatInterval = 0L;
        lastVideoGroupId = 0L;
        lastVideoPosition = 0;
        lastVideoStateEnabled = false;
        operationEntry = false;
        watermarkUrl = "";
        maskAvatarFileDirPath = "";
        labelInfos = new SparseArray<>();
        ugcSettingsFetchTime = 0L;
        ugcSettingsRequestTime = 0L;
        userSettingsFetchTime = 0L;
        userSettingsRequestTime = 0L;
        eventSenderHost = "";
        eventSenderHostRecordTime = 0L;
        feedChanged = false;
        notifyLoaders = new SparseArray<>(4);
        active = false;
        inShareMode = false;
        shareHandler = null;
        modeSwitched = false;
        appDataListeners = new ListenerList<>();
        allowRefresh = true;
        lastRefreshTimes = new HashMap<>();
        shareModuleHolder = new ShareModuleHolder();
        essayCache = new WeakValueMap<>();
        listPositions = new HashMap<>();
        webListeners = new ListenerList<>();
        firstDislikeShow = true;
        shareHotCommentGuideShow = false;
        lastLeaveTimestamps = new HashMap<>();
        renderFirstFrameMsgNotSend = 0;
        canSendRenderFirstFrameMsg = true;
        messageLoaders = new SparseArray<>(4);
        bitmapCache = new MemoryCache<>(10);
    }

    /**
     * Fans the new login state out to each non-null web listener; called from onAccountRefresh
     * after any account refresh.
     */
    private void notifyLoginChanged(boolean isLogin)
    {
        for(WebListener webListener : webListeners)
        {
            if(webListener != null)
            {
                webListener.onLoginChanged(isLogin);
            }
        }
    }

    // Encodes a category and a sub id into one list id
    public static int combineId(int category, int subId)
    {
        return category * 1000 + subId;
    }

    /**
     * Packs a group id and sub id into one int by giving the group six decimal digits of room:
     * groupId 2 and subId 5 give 2000000 + 1000 + 5 = 2001005. The long result is cast to int, so
     * only its low 32 bits survive for large group ids.
     */
    public static int combineGroupId(long groupId, int subId)
    {
        return (int)(1000000L * groupId + 1000L + subId);
    }

    /**
     * Opens the target for an ad-area entry chosen by item.type; null activity or item does
     * nothing, and any exception from the steps is logged rather than thrown.
     */
    public static void handleAdAreaClick(Activity activity, AdArea.Item item)
    {
        if(activity != null && item != null)
        {
            try
            {
                AppData appData = getInstance();
                String type = item.type;
                if("umengapplist".equals(type))
                {
                    // The handle can be null, in which case the click has no effect.
                    IAdUmengHandle handle = AdUmengHandleFactory.getHandle(activity);
                    if(handle != null)
                    {
                        handle.openUmengHandle();
                        return;
                    }
                    return;
                }
                if("own_applist".equals(type))
                {
                    // Opens the in-app recommendation list with extras filled for this app's name
                    // and clears the recommend "new" tip before starting it.
                    Intent intent = new Intent(activity, RecommendActivity.class);
                    String appName = appData.getAppContext().getAppName();
                    Bundle bundle = new Bundle();
                    RecommendHelper.fillExtras(activity, bundle, appName);
                    intent.putExtras(bundle);
                    getInstance().setRecommendNewTip(false);
                    activity.startActivity(intent);
                    return;
                }
                // Any type other than the three handled here is ignored.
                if(!"wap_app".equals(type))
                {
                    return;
                }
                // A missing url or title falls back to the recommend url constant and the
                // recommend string resource, so the browser still gets both.
                String url = item.url;
                if(StringUtils.isEmpty(url))
                {
                    url = AppConstants.RECOMMEND_URL;
                }
                String title = item.title;
                if(StringUtils.isEmpty(title))
                {
                    title = activity.getString(R.string.setting_recommend);
                }
                Intent intent = new Intent(activity, BrowserActivity.class);
                intent.putExtra("title", title);
                StringBuilder builder = new StringBuilder(url);
                // The common request parameters are appended to the url before it is parsed into
                // the intent data.
                ListDiffUtils.appendCommonParams(builder);
                intent.setData(Uri.parse(builder.toString()));
                activity.startActivity(intent);
                return;
            }
            catch(Exception exception)
            {
                Logger.w("Essay", "handleAdAreaClick exception: " + exception);
                return;
            }
        }
    }

    /**
     * Writes one refresh time and, only for a key seen for the first time (oldTime null), appends
     * it to the stored id list so loadRefreshTimes can find it later without duplicates.
     */
    private void saveRefreshTime(String key, Long oldTime, long time)
    {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        // If loadRefreshTimes has not run yet, refreshTimeIds is null and the new key is saved
        // without being listed.
        if(oldTime == null && refreshTimeIds != null)
        {
            refreshTimeIds.append(key);
            refreshTimeIds.append(",");
            editor.putString("last_refresh_time_ids", refreshTimeIds.toString());
        }
        editor.putLong(key, time);
        SharedPrefsEditorCompat.apply(editor);
    }

    public static ColorFilter getDimColorFilter()
    {
        return DIM_COLOR_FILTER;
    }

    // Keeps refresh times of the last 7 days and those of the fixed lists
    private void loadRefreshTimes(SharedPreferences preferences)
    {
        // Rebuilds refreshTimeIds and lastRefreshTimes from the stored id list and deletes the
        // preference entries of keys it drops, writing only when something was removed.
        SharedPreferences.Editor editor = preferences.edit();
        String ids = preferences.getString("last_refresh_time_ids", "");
        refreshTimeIds = new StringBuilder();
        String[] keys = ids.split(",");
        // Stored refresh times are compared in seconds, so the age check divides the current
        // millis by 1000.
        long now = System.currentTimeMillis() / 1000L;
        boolean removed = false;
        for(String key : keys)
        {
            long time = preferences.getLong(key, 0L);
            // A key stays if its time is set and at most 604800 seconds old, or if
            // isKeptRefreshKey accepts it. Example: a time 700000 seconds old is dropped, unless
            // its key ends in -102, which is kept whatever its age.
            if(time != 0L && now - time <= 604800L || isKeptRefreshKey(key))
            {
                lastRefreshTimes.put(key, time);
                refreshTimeIds.append(key);
                refreshTimeIds.append(",");
            } else
            {
                editor.remove(key);
                removed = true;
            }
        }
        if(removed)
        {
            SharedPrefsEditorCompat.apply(editor);
        }
    }

    /**
     * True for list ids 50, 54, 61, 62, 63 and 64 and for any id of 1000 or more, which includes
     * ids built by combineId with a category of at least 1.
     */
    public static boolean isSpecialList(int listId)
    {
        if(listId != 50 && listId != 54 && listId != 61 && listId != 62 && listId < 1000 && listId != 63 && listId != 64)
        {
            return false;
        }
        return true;
    }

    static String listKey(int listId)
    {
        return String.valueOf(listId);
    }

    /**
     * Only works after the base class has stored an AppData as sInstance; otherwise it throws
     * rather than returning null.
     */
    public static AppData getInstance()
    {
        if(sInstance instanceof AppData)
        {
            return (AppData)sInstance;
        }
        throw new IllegalStateException("AppData not init or invalid");
    }

    private String refreshTimeKey(int listId)
    {
        return "last_refresh_time_" + listId;
    }

    /**
     * Fills labelInfos from a JSON array of objects with label, day_url and night_url; an empty
     * string leaves the current map as it is.
     */
    private void parseExtraLabels(String json)
    {
        if(!StringUtils.isEmpty(json))
        {
            try
            {
                JSONArray array = new JSONArray(json);
                int length = array.length();
                // The map is cleared only after the array parses, so malformed JSON keeps the
                // previous labels; a later entry with a repeated label replaces the earlier one,
                // and a missing label maps to 0.
                labelInfos.clear();
                for(int index = 0; index < length; index++)
                {
                    JSONObject jsonObject = array.getJSONObject(index);
                    if(jsonObject != null)
                    {
                        LabelInfo labelInfo = new LabelInfo();
                        int label = jsonObject.optInt("label");
                        labelInfo.label = label;
                        labelInfo.dayUrl = jsonObject.optString("day_url");
                        labelInfo.nightUrl = jsonObject.optString("night_url");
                        labelInfos.put(label, labelInfo);
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Decides which refresh-time keys survive loadRefreshTimes regardless of age, by reading the
     * list id after the last_refresh_time_ prefix. Example: last_refresh_time_-101 gives -101 and
     * is kept; last_refresh_time_-201 is kept too; a key no longer than the prefix gives 0 and is
     * not.
     */
    private boolean isKeptRefreshKey(String key)
    {
        if(!TextUtils.isEmpty(key))
        {
            int listId;
            if("last_refresh_time_".length() < key.length())
            {
                listId = Integer.valueOf(key.substring("last_refresh_time_".length()));
            } else
            {
                listId = 0;
            }
            if(listId >= -104 && listId <= -101 || listId == -201)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the app-track JSON from the installed package file and hands it to AppLog; any
     * failure, including bad JSON, is only logged.
     */
    private static void reportAppTrack(Context context)
    {
        try
        {
            String appTrack = ApkChannelReader.readAppTrack(context.getPackageCodePath());
            if(!TextUtils.isEmpty(appTrack))
            {
                Logger.d("sem", "appTrack = " + appTrack);
                AppLog.setAppTrack(new JSONObject(appTrack));
            }
            return;
        }
        catch(Throwable throwable)
        {
            Logger.w("sem", "getJumpIntent:" + throwable.toString());
            return;
        }
    }

    /**
     * Writes the preference only when the value changes, the same pattern the other toggle setters
     * below follow.
     */
    public void setEssayAutoPosition(boolean essayAutoPosition)
    {
        if(this.essayAutoPosition == essayAutoPosition)
        {
            return;
        }
        this.essayAutoPosition = essayAutoPosition;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("essay_auto_position", this.essayAutoPosition);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean isEnableTtMonitor()
    {
        return enableTtMonitor;
    }

    public boolean isAuditArea()
    {
        return auditArea;
    }

    public boolean isEnableTtPlayer()
    {
        return enableTtPlayer;
    }

    public int getLoadImagePref()
    {
        return loadImagePref;
    }

    public int getFontSizePref()
    {
        return fontSizePref;
    }

    /**
     * Maps fontSizePref to a content point size: 1 gives 16, 3 gives 21, and 2 or any other value
     * gives 18.
     */
    public int getContentTextSize()
    {
        if(fontSizePref == 1)
        {
            return 16;
        }
        if(fontSizePref == 3)
        {
            return 21;
        }
        return 18;
    }

    /**
     * Same mapping for comments, one step smaller: 1 gives 15, 3 gives 17, others 16.
     */
    public int getCommentTextSize()
    {
        if(fontSizePref == 1)
        {
            return 15;
        }
        if(fontSizePref == 3)
        {
            return 17;
        }
        return 16;
    }

    public long getLinkAdRefreshTime()
    {
        return linkAdRefreshTime;
    }

    public boolean hasShowRefreshTip()
    {
        return hasShowRefreshTip;
    }

    public boolean isAutoPlayGif()
    {
        return autoPlayGif;
    }

    public boolean isAutoPlayVideo()
    {
        return autoPlayVideo;
    }

    public boolean isWifiAutoPlayRelatedVideo()
    {
        return wifiAutoPlayRelatedVideo;
    }

    @Override
    public boolean isShareWhenFavor()
    {
        return shareWhenFavor;
    }

    @Override
    public boolean isShareWhenFavorShowed()
    {
        return shareWhenFavorShowed;
    }

    public ShareHandler getShareHandler()
    {
        return shareHandler;
    }

    public int getTabPosition()
    {
        return tabPosition;
    }

    public boolean isTabLiveNew()
    {
        return tabLiveNew;
    }

    public boolean isAnchorHintShow()
    {
        return anchorHintShow;
    }

    public String getUgcPresetText()
    {
        return ugcPresetText;
    }

    public String getUgcPlaceholder()
    {
        return ugcPlaceholder;
    }

    @Override
    public boolean supportsSsoLogin()
    {
        return false;
    }

    @Override
    public boolean supportsPushSdk()
    {
        return false;
    }

    @Override
    public boolean supportsAdsApp()
    {
        return true;
    }

    @Override
    public Class<? extends AdsAppBaseActivity> getAdsAppActivityClass()
    {
        return AdsAppActivity.class;
    }

    public boolean isInShareMode()
    {
        return inShareMode;
    }

    @Override
    public boolean supportsRecommendApps()
    {
        return true;
    }

    @Override
    public Intent getProfileIntent(Context context, long userId, String userName, String avatarUrl, String source)
    {
        return OtherHomePageActivity.buildIntent(context, userId, userName, avatarUrl, "");
    }

    /**
     * Notification requests share a single loader built from the first call's context and type,
     * and later types are not checked; other requests get one loader per type, created on first
     * use and reused afterwards.
     */
    public MessageListLoader getMessageLoader(Context context, boolean notification, int type)
    {
        if(notification)
        {
            if(notificationLoader == null)
            {
                notificationLoader = new MessageListLoader(context, notification, type);
            }
            return notificationLoader;
        }
        if(messageLoaders.get(type) == null)
        {
            MessageListLoader loader = new MessageListLoader(context, false, type);
            messageLoaders.put(type, loader);
            return loader;
        }
        return messageLoaders.get(type);
    }

    /**
     * Creates one NotifyListLoader per type on first request, starting from 0, and returns the
     * same instance on later calls.
     */
    public NotifyListLoader getNotifyLoader(Context context, int type)
    {
        if(notifyLoaders.get(type) == null)
        {
            NotifyListLoader loader = new NotifyListLoader(context, 0L, type);
            notifyLoaders.put(type, loader);
            return loader;
        }
        return notifyLoaders.get(type);
    }

    @Override
    public JsBridge createJsBridge(Context context, DownloadManager.IDownloadManager downloadHandler)
    {
        return new EssayJsBridge(this, context, downloadHandler);
    }

    public ItemActionHandler getItemHandler(ItemType type)
    {
        return EssayItemHandler.getInstance(context);
    }

    /**
     * Appends a space, the app name, an underscore and the version code to the base user agent,
     * for example "... name_123"; an empty base agent is returned unchanged.
     */
    @Override
    public String getCustomUserAgent(Context context, WebView view)
    {
        String userAgent = super.getCustomUserAgent(context, view);
        if(StringUtils.isEmpty(userAgent))
        {
            return userAgent;
        }
        StringBuilder builder = new StringBuilder(userAgent);
        builder.append(" ").append(getAppContext().getAppName()).append("_").append(getAppContext().getVersionCode());
        return builder.toString();
    }

    public List<EssayItem> mergeLists(List<EssayItem> list, List<EssayItem> otherList)
    {
        return EssayMergeHelper.mergeLists(list, otherList);
    }

    public List<EssayItem> mergeItems(List<EssayItem> list, boolean copyUserState)
    {
        return mergeItems(list, copyUserState, false);
    }

    /**
     * Returns a new list of the same items and fills essayCache along the way; a null or empty
     * input gives an empty list. Without copyUserState or force, the work is passed to
     * EssayMergeHelper.mergeWithCache.
     */
    public List<EssayItem> mergeItems(List<EssayItem> list, boolean copyUserState, boolean force)
    {
        List<EssayItem> result = new ArrayList<>();
        if(list != null && !list.isEmpty())
        {
            if(!copyUserState && !force)
            {
                return EssayMergeHelper.mergeWithCache(essayCache, list);
            }
            // Essays that skip the cache, and items without an essay, pass through unchanged. The
            // first essay seen for a key becomes the cached copy. A later essay with the same key is
            // merged into the cached copy, after optionally taking over the cached user action state.
            // The returned items still hold their own essay objects.
            for(EssayItem item : list)
            {
                Essay essay = item.essay;
                if(essay == null || essay.skipsCache())
                {
                    result.add(item);
                    continue;
                }
                String key = item.key;
                Essay cached = essayCache.get(key);
                if(cached == null)
                {
                    essayCache.put(key, essay);
                    result.add(item);
                    continue;
                }
                // With force set but copyUserState clear, the cached copy is still merged but the
                // incoming essay keeps its own action state.
                if(essay != null && cached != null && copyUserState)
                {
                    essay.userActionState = cached.userActionState;
                }
                mergeEssay(cached, essay);
                result.add(item);
            }
            return result;
        }
        return result;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Skips the write when the timestamp is unchanged; otherwise stores it under a per-page key
     * and rewrites the full page-id list.
     */
    public void setLastLeaveTimestamp(int page, long timestamp)
    {
        if(getLastLeaveTimestamp(page) == timestamp)
        {
            return;
        }
        lastLeaveTimestamps.put(page, timestamp);
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putLong("last_leave_timestamp_" + page, timestamp);
        // The list ends with a comma, for example pages 1 and 3 give "1,3,"; loadData splits it,
        // and Java's split drops the trailing empty piece.
        StringBuilder builder = new StringBuilder();
        for(Integer pageId : lastLeaveTimestamps.keySet())
        {
            builder.append(pageId.intValue());
            builder.append(",");
        }
        editor.putString("last_leave_timestamp_pages", builder.toString());
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Keeps the position in memory only; list id 0 is ignored.
     */
    public void saveListPosition(int listId, ListPosition listPosition)
    {
        if(listId != 0)
        {
            String key = listKey(listId);
            if(key != null)
            {
                if(Logger.debug())
                {
                    Logger.d("lastpos", "save list id " + listId + "postion is " + listPosition.position);
                }
                listPositions.put(key, listPosition);
                return;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Each resume may start a ugc settings fetch, whose own time limits decide, and reconnects
        // the chat socket.
        super.onActivityResumed(activity);
        checkUgcSettings(activity);
        connectChatRoom();
    }

    @Override
    public void openMediaChooser(Activity activity, Fragment fragment, int requestCode)
    {
        // A fragment takes precedence so its result callback receives the chosen media; the
        // activity is used only when no fragment is given.
        if(fragment != null)
        {
            MediaChooser.start(fragment, requestCode, 1);
        } else if(activity != null)
        {
            MediaChooser.start(activity, requestCode, 1);
            return;
        }
    }

    @Override
    public void applyTheme(Context context)
    {
        // Picks the night or day variant of the shared theme from the current night-mode flag.
        super.applyTheme(context);
        if(context instanceof Activity)
        {
            int theme = R.style.DayNightTheme;
            if(isNightMode())
            {
                theme = R.style.DayNightTheme_Night;
            }
            ((Activity)context).setTheme(theme);
        }
    }

    /**
     * Applies the mode, marks it switched, tells each registered listener and unregisters it, then
     * starts the main intent so screens come back with the new theme.
     */
    public void switchNightMode(Context context, boolean nightMode)
    {
        setNightMode(nightMode);
        setModeSwitched(true);
        for(AppDataListener listener : appDataListeners)
        {
            listener.onAppDataChanged();
            removeAppDataListener(listener);
        }
        Intent intent = AppStartHelper.getInstance().getMainIntent();
        if(intent != null)
        {
            context.startActivity(intent);
        }
    }

    /**
     * Writes the in-memory settings with the editor supplied by the base class; the keys must
     * match those loadData reads.
     */
    @Override
    protected void saveData(SharedPreferences.Editor editor)
    {
        super.saveData(editor);
        editor.putInt("load_image_pref", loadImagePref);
        editor.putInt("font_size_pref", fontSizePref);
        editor.putBoolean("share_when_favor", shareWhenFavor);
        editor.putBoolean("share_when_favor_showed", shareWhenFavorShowed);
        editor.putBoolean("save_list_position2", saveListPosition);
        editor.putBoolean("auto_play_gif", autoPlayGif);
        editor.putBoolean("auto_play_video", autoPlayVideo);
        editor.putBoolean("ugc_publish_essay_new", ugcPublishEssayNew);
        editor.putBoolean("ugc_vote_essay_new", ugcVoteEssayNew);
        editor.putLong("gallery_last_time", galleryLastTime);
        editor.putLong("origin_image_last_time", originImageLastTime);
        editor.putLong("origin_essay_last_time", originEssayLastTime);
        editor.putInt("slide_show_time", slideShowTime);
        editor.putBoolean("show_recommand_tab", showRecommandTab);
        editor.putLong("feed_tip_refresh_interval", feedTipRefreshInterval);
        editor.putLong("feed_badge_refresh_interval", feedBadgeRefreshInterval);
        editor.putLong("back_to_recommend_interval", backToRecommendInterval);
        editor.putLong("feed_tip_display_duration", feedTipDisplayDuration);
        editor.putBoolean("has_show_refresh_tip", hasShowRefreshTip);
        editor.putString("extra_labels", extraLabels);
        editor.putBoolean("app_guid_showed_V5.5.0", appGuideShown);
        editor.putString("title", extraLinkTitle);
        editor.putString("url", extraLinkUrl);
        editor.putBoolean("need_login", extraLinkNeedLogin);
        editor.putString("game_title", gameTitle);
        editor.putString("game_url", gameUrl);
        editor.putBoolean("game_need_login", gameNeedLogin);
        editor.putBoolean("ugc_vote_slide_guide", ugcVoteSlideGuide);
        editor.putString("watermark_url", watermarkUrl);
        editor.putString("mask_avatar_file_dir_path", maskAvatarFileDirPath);
        editor.putBoolean("record_video_first_time", recordVideoFirstTime);
        editor.putBoolean("image_to_be_uploaded", imageToBeUploaded);
        editor.putString("ideo_path_to_be_uploaded", videoPathToBeUploaded);
        editor.putBoolean("auditing_for_guests", auditingForGuests);
        editor.putBoolean("location_public", locationPublic);
        editor.putBoolean("pm_push", pmPush);
        editor.putInt("pm_receive_type", pmReceiveType);
        editor.putBoolean("use_baidu_location", useBaiduLocation);
        editor.putLong("message_check_interval", messageCheckInterval);
        editor.putLong("message_check_in_chat_interval", messageCheckInChatInterval);
        editor.putLong("message_check_enable_push_interval", messageCheckEnablePushInterval);
        editor.putInt("video_playback_log_threshold", videoPlaybackLogThreshold);
        editor.putLong("notification_check_interval", notificationCheckInterval);
        editor.putInt("enable_android_fabric_library", enableFabricLibrary);
        editor.putLong("detail_ad_timeout", detailAdTimeout);
        editor.putString("event_sender_host", eventSenderHost);
        editor.putLong("event_sender_host_record_time", eventSenderHostRecordTime);
        editor.putBoolean("remember_position", rememberPosition);
        editor.putBoolean("enable_ttmonitor", enableTtMonitor);
        editor.putBoolean("audit_area", auditArea);
        editor.putBoolean("enable_ttplayer", enableTtPlayer);
        editor.putBoolean("first_dislike_show", firstDislikeShow);
        editor.putBoolean("share_hot_comment_guide_show", shareHotCommentGuideShow);
        editor.putInt("render_first_frame_msg_not_send", renderFirstFrameMsgNotSend);
        editor.putString("weixin_share_style", weixinShareStyle);
        editor.putBoolean("has_new_dongtai", hasNewDongtai);
        editor.putBoolean("essay_auto_position", essayAutoPosition);
        editor.putBoolean("wifi_auto_play_related_video", wifiAutoPlayRelatedVideo);
    }

    /**
     * Reads every stored setting, falling back to the defaults given here, then rebuilds the label
     * map, leave timestamps and refresh times.
     */
    @Override
    protected void loadData(SharedPreferences preferences)
    {
        int index = 0;
        super.loadData(preferences);
        loadImagePref = preferences.getInt("load_image_pref", 2);
        fontSizePref = preferences.getInt("font_size_pref", 2);
        shareWhenFavor = preferences.getBoolean("share_when_favor", false);
        shareWhenFavorShowed = preferences.getBoolean("share_when_favor_showed", false);
        saveListPosition = preferences.getBoolean("save_list_position2", true);
        recordVideoFirstTime = preferences.getBoolean("record_video_first_time", true);
        imageToBeUploaded = preferences.getBoolean("image_to_be_uploaded", true);
        videoPathToBeUploaded = preferences.getString("ideo_path_to_be_uploaded", null);
        autoPlayGif = preferences.getBoolean("auto_play_gif", true);
        autoPlayVideo = preferences.getBoolean("auto_play_video", false);
        ugcPublishEssayNew = preferences.getBoolean("ugc_publish_essay_new", true);
        ugcVoteEssayNew = preferences.getBoolean("ugc_vote_essay_new", true);
        ugcDraftContent = preferences.getString("ugc_draft_content", "");
        ugcPresetText = preferences.getString("ugc_presettext", "");
        ugcPlaceholder = preferences.getString("ugc_placeholder", "");
        galleryLastTime = preferences.getLong("gallery_last_time", 0L);
        originImageLastTime = preferences.getLong("origin_image_last_time", 0L);
        originEssayLastTime = preferences.getLong("origin_essay_last_time", 0L);
        slideShowTime = preferences.getInt("slide_show_time", 0);
        linkAdRefreshTime = preferences.getLong("link_ad_refresh_time", 0L);
        linkAdJson = preferences.getString("link_ad_json", "");
        feedTipRefreshInterval = preferences.getLong("feed_tip_refresh_interval", 300L);
        feedBadgeRefreshInterval = preferences.getLong("feed_badge_refresh_interval", 60L);
        backToRecommendInterval = preferences.getLong("back_to_recommend_interval", 28800L);
        feedTipDisplayDuration = preferences.getLong("feed_tip_display_duration", 15L);
        extraLabels = preferences.getString("extra_labels", "");
        // Labels are parsed at load so labelInfos is ready before any server settings arrive.
        parseExtraLabels(extraLabels);
        hasShowRefreshTip = preferences.getBoolean("has_show_refresh_tip", false);
        appGuideShown = preferences.getBoolean("app_guid_showed_V5.5.0", false);
        mobileMaxUploadSize = preferences.getLong("mobile_max_upload_size", 512000L);
        wifiMaxUploadSize = preferences.getLong("wifi_max_upload_size", 4194304L);
        extraLinkTitle = preferences.getString("title", "");
        extraLinkUrl = preferences.getString("url", "");
        extraLinkNeedLogin = preferences.getBoolean("need_login", false);
        gameTitle = preferences.getString("game_title", "");
        gameUrl = preferences.getString("game_url", "");
        gameNeedLogin = preferences.getBoolean("game_need_login", false);
        operationEntry = preferences.getBoolean("operation_entry", false);
        ugcVoteSlideGuide = preferences.getBoolean("ugc_vote_slide_guide", false);
        watermarkUrl = preferences.getString("watermark_url", "");
        maskAvatarFileDirPath = preferences.getString("mask_avatar_file_dir_path", "");
        lastChooseSex = preferences.getInt("last_choose_sex", -2);
        auditingForGuests = preferences.getBoolean("auditing_for_guests", false);
        locationPublic = preferences.getBoolean("location_public", true);
        pmPush = preferences.getBoolean("pm_push", true);
        pmReceiveType = preferences.getInt("pm_receive_type", 0);
        useBaiduLocation = preferences.getBoolean("use_baidu_location", false);
        nearbySexFilterTip = preferences.getBoolean("nearby_sex_filter_tip", false);
        showDiscoveryRedPoint = preferences.getBoolean("show_discovery_red_point", true);
        messageCheckInterval = preferences.getLong("message_check_interval", 30L);
        messageCheckInChatInterval = preferences.getLong("message_check_in_chat_interval", 10L);
        messageCheckEnablePushInterval = preferences.getLong("message_check_enable_push_interval", 30L);
        videoPlaybackLogThreshold = preferences.getInt("video_playback_log_threshold", 80);
        notificationCheckInterval = preferences.getLong("notification_check_interval", 600L);
        enableFabricLibrary = preferences.getInt("enable_android_fabric_library", 1);
        detailAdTimeout = preferences.getLong("detail_ad_timeout", 1200L);
        eventSenderHost = preferences.getString("event_sender_host", "");
        eventSenderHostRecordTime = preferences.getLong("event_sender_host_record_time", 0L);
        tabPosition = preferences.getInt("tab_position", 0);
        tabLiveNew = preferences.getBoolean("tab_live_new", true);
        categoryEtag = preferences.getString("category_etag", "");
        anchorHintShow = preferences.getBoolean("anchor_hint_show", true);
        rememberPosition = preferences.getBoolean("remember_position", false);
        hasShowSubscribeRedTip = preferences.getBoolean("has_show_subscribe_red_tip", false);
        enableTtMonitor = preferences.getBoolean("enable_ttmonitor", false);
        auditArea = preferences.getBoolean("audit_area", true);
        enableTtPlayer = preferences.getBoolean("enable_ttplayer", false);
        firstDislikeShow = preferences.getBoolean("first_dislike_show", true);
        shareHotCommentGuideShow = preferences.getBoolean("share_hot_comment_guide_show", false);
        renderFirstFrameMsgNotSend = preferences.getInt("render_first_frame_msg_not_send", 0);
        // First-frame messages stay allowed while fewer than 3 misses have been counted; for
        // example a stored count of 3 disables them from startup.
        boolean canSend;
        if(renderFirstFrameMsgNotSend < 3)
        {
            canSend = true;
        } else
        {
            canSend = false;
        }
        canSendRenderFirstFrameMsg = canSend;
        hasNewChannel = preferences.getBoolean("has_new_channel", false);
        weixinShareStyle = preferences.getString("weixin_share_style", "normal");
        hasNewDongtai = preferences.getBoolean("has_new_dongtai", false);
        essayAutoPosition = preferences.getBoolean("essay_auto_position", true);
        wifiAutoPlayRelatedVideo = preferences.getBoolean("wifi_auto_play_related_video", true);
        // Leave timestamps are rebuilt from the page-id list; a page id that is not a number, or a
        // page whose stored time is missing (read as -1), is skipped.
        lastLeaveTimestamps.clear();
        String pages = preferences.getString("last_leave_timestamp_pages", "");
        if(!TextUtils.isEmpty(pages))
        {
            String[] pageIds = pages.split(",");
            int length = pageIds.length;
            for(; index < length; index++)
            {
                String pageId = pageIds[index];
                try
                {
                    int page = Integer.valueOf(pageId);
                    long timestamp = preferences.getLong("last_leave_timestamp_" + pageId, -1L);
                    if(timestamp >= 0L)
                    {
                        lastLeaveTimestamps.put(page, timestamp);
                    }
                }
                catch(NumberFormatException exception) { }
            }
        }
        // Cleared first so a reload does not keep keys that loadRefreshTimes would now drop.
        lastRefreshTimes.clear();
        loadRefreshTimes(preferences);
    }

    /**
     * Only resets the comment field's hint text on the given activity; the view, resources and
     * night flag are not used.
     */
    @Override
    public void refreshCommentInput(View view, Resources resources, boolean nightMode, Activity activity)
    {
        ((TextView)activity.findViewById(R.id.post_comment)).setText(R.string.info_input_here);
    }

    public void addAppDataListener(AppDataListener listener)
    {
        appDataListeners.add(listener);
    }

    /**
     * Updates the shared cached copy in place from a fresher essay; nothing happens if the essay
     * is null or not cached.
     */
    public void updateCachedEssay(Essay essay)
    {
        if(essay != null)
        {
            String key = essay.getKey();
            Essay cached = essayCache.get(key);
            if(cached != null)
            {
                EssayMergeHelper.mergeEssay(cached, essay);
            }
        }
    }

    public void mergeEssay(Essay target, Essay source)
    {
        EssayMergeHelper.mergeEssay(target, source);
    }

    public void setShareHandler(ShareHandler shareHandler)
    {
        this.shareHandler = shareHandler;
    }

    public void addWebListener(WebListener webListener)
    {
        webListeners.add(webListener);
    }

    /**
     * Null or unchanged tags are ignored; a new tag is stored at once.
     */
    public void setCategoryEtag(String categoryEtag)
    {
        if(categoryEtag != null && !categoryEtag.equals(this.categoryEtag))
        {
            this.categoryEtag = categoryEtag;
            SharedPreferences.Editor editor = getAppPreferences(context).edit();
            editor.putString("category_etag", this.categoryEtag);
            SharedPrefsEditorCompat.apply(editor);
            return;
        }
    }

    public void notifyWebPageEvent(String event, int value)
    {
        for(WebListener webListener : webListeners)
        {
            if(webListener != null)
            {
                webListener.onPageEvent(event, value);
            }
        }
    }

    public void notifyWebItemEvent(String event, long id, int value)
    {
        for(WebListener webListener : webListeners)
        {
            if(webListener != null)
            {
                webListener.onItemEvent(event, id, value);
            }
        }
    }

    /**
     * Stamps the fetch time and stores both texts, which resets the 12-hour wait in
     * checkUgcSettings.
     */
    void setUgcSettings(String ugcPresetText, String ugcPlaceholder)
    {
        ugcSettingsFetchTime = System.currentTimeMillis();
        this.ugcPresetText = ugcPresetText;
        this.ugcPlaceholder = ugcPlaceholder;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putString("ugc_presettext", this.ugcPresetText);
        editor.putString("ugc_placeholder", this.ugcPlaceholder);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Hands the list to a background thread; does nothing without a context or with a null list.
     */
    public void deleteEssays(List<EssayItem> list)
    {
        if(context != null && list != null)
        {
            new DeleteEssayThread(this, list).start();
            return;
        }
    }

    public void setShareModules(Set<Module> modules)
    {
        shareModuleHolder.setModules(modules);
    }

    @Override
    public void setDebugMode(boolean debug)
    {
        super.setDebugMode(debug);
        DebugConfig.setDebug(debug);
    }

    /**
     * A logged-in refresh may also trigger a user settings refresh, subject to its time limits.
     */
    @Override
    public void onAccountRefresh(boolean success, int error)
    {
        if(SessionManager.getInstance().isLogin())
        {
            tryRefreshUserSettings();
        }
        notifyLoginChanged(SessionManager.getInstance().isLogin());
    }

    /**
     * Merges app settings from the server into these fields, starting from the base class result,
     * and returns true when at least one value differed so the caller can save.
     */
    @Override
    protected boolean parseAppSettings(JSONObject object)
    {
        boolean changed = super.parseAppSettings(object);
        boolean showTab;
        if(getIntSetting(object, "show_ufp_tab") > 0)
        {
            showTab = true;
        } else
        {
            showTab = false;
        }
        if(showTab != showRecommandTab)
        {
            showRecommandTab = showTab;
            changed = true;
        }
        // A value of -1 marks a missing interval and leaves the current one in place; the four
        // feed intervals are stored in seconds.
        long tipRefreshInterval = getLongValue(object, "feed_tip_refresh_interval");
        if(-1L != tipRefreshInterval && tipRefreshInterval != feedTipRefreshInterval)
        {
            feedTipRefreshInterval = tipRefreshInterval;
            changed = true;
        }
        long badgeRefreshInterval = getLongValue(object, "feed_badge_refresh_interval");
        if(-1L != badgeRefreshInterval && badgeRefreshInterval != feedBadgeRefreshInterval)
        {
            feedBadgeRefreshInterval = badgeRefreshInterval;
            changed = true;
        }
        long backInterval = getLongValue(object, "back_to_recommend_interval");
        if(-1L != backInterval && backInterval != backToRecommendInterval)
        {
            backToRecommendInterval = backInterval;
            changed = true;
        }
        long tipDisplayDuration = getLongValue(object, "feed_tip_display_duration");
        if(-1L != tipDisplayDuration && tipDisplayDuration != feedTipDisplayDuration)
        {
            feedTipDisplayDuration = tipDisplayDuration;
            changed = true;
        }
        // Labels are compared as their JSON text, so only a textual change triggers a re-parse.
        JSONArray labels = object.optJSONArray("extra_labels");
        if(labels != null)
        {
            String labelsJson = labels.toString();
            if(!StringUtils.isEmpty(labelsJson) && !labelsJson.equals(extraLabels))
            {
                extraLabels = labelsJson;
                parseExtraLabels(extraLabels);
                changed = true;
            }
        }
        JSONObject extraLink = object.optJSONObject("extra_link");
        if(extraLink != null)
        {
            String url = extraLink.optString("url");
            if(url != null && !url.equals(extraLinkUrl))
            {
                extraLinkUrl = url;
                changed = true;
            }
            String title = extraLink.optString("title");
            if(title != null && !title.equals(extraLinkTitle))
            {
                extraLinkTitle = title;
                changed = true;
            }
            boolean needLogin = extraLink.optBoolean("need_login");
            if(needLogin != extraLinkNeedLogin)
            {
                extraLinkNeedLogin = needLogin;
                changed = true;
            }
        } else
        {
            extraLinkUrl = "";
            extraLinkTitle = "";
            extraLinkNeedLogin = false;
            changed = true;
        }
        JSONObject gameLink = object.optJSONObject("extra_link2");
        if(gameLink != null)
        {
            String url = gameLink.optString("url");
            if(url != null && !url.equals(gameUrl))
            {
                gameUrl = url;
                changed = true;
            }
            String title = gameLink.optString("title");
            if(title != null && !title.equals(gameTitle))
            {
                gameTitle = title;
                changed = true;
            }
            boolean needLogin = gameLink.optBoolean("need_login");
            if(needLogin != gameNeedLogin)
            {
                gameNeedLogin = needLogin;
                changed = true;
            }
        } else
        {
            gameTitle = "";
            gameUrl = "";
            gameNeedLogin = false;
            changed = true;
        }
        // Only the first watermark entry is used; a new url records the app files directory as the
        // mask folder and starts a download to it.
        JSONArray watermarks = object.optJSONArray("essay_king_watermark");
        if(watermarks != null && watermarks.length() > 0)
        {
            JSONObject watermark = watermarks.optJSONObject(0);
            String url;
            if(watermark != null)
            {
                url = watermark.optString("url");
            } else
            {
                url = null;
            }
            if(url != null && !url.equals(this.watermarkUrl))
            {
                this.watermarkUrl = url;
                String downloadUrl = this.watermarkUrl;
                String absolutePath = context.getFilesDir().getAbsolutePath();
                maskAvatarFileDirPath = absolutePath;
                new WatermarkDownloadTask(this, downloadUrl, absolutePath).download();
                changed = true;
            }
        }
        boolean auditing;
        if(object.optInt("auditing_for_guests") > 0)
        {
            auditing = true;
        } else
        {
            auditing = false;
        }
        if(auditing != auditingForGuests)
        {
            auditingForGuests = auditing;
            changed = true;
        }
        int threshold = object.optInt("video_playback_log_threshold");
        // The playback log threshold is accepted only from 1 to 100; 0 or anything out of range
        // keeps the current value.
        if(threshold > 0 && threshold <= 100 && threshold != videoPlaybackLogThreshold)
        {
            videoPlaybackLogThreshold = threshold;
            changed = true;
        }
        boolean baiduLocation;
        if(object.optInt("use_baidu_location") > 0)
        {
            baiduLocation = true;
        } else
        {
            baiduLocation = false;
        }
        if(useBaiduLocation != baiduLocation)
        {
            useBaiduLocation = baiduLocation;
            changed = true;
        }
        // The three message intervals are taken exactly as sent, with no range check.
        long enablePushInterval = getLongValue(object, "message_check_enable_push_interval");
        if(enablePushInterval != getMessageCheckPushInterval())
        {
            messageCheckEnablePushInterval = enablePushInterval;
            changed = true;
        }
        long checkInterval = getLongValue(object, "message_check_interval");
        if(checkInterval != getMessageCheckInterval())
        {
            messageCheckInterval = checkInterval;
            changed = true;
        }
        long inChatInterval = getLongValue(object, "message_check_in_chat_interval");
        if(inChatInterval != getMessageCheckInChatInterval())
        {
            messageCheckInChatInterval = inChatInterval;
            changed = true;
        }
        boolean remember = false;
        if(getIntSetting(object, "remember_position") > 0)
        {
            remember = true;
        }
        if(remember != isRememberPosition())
        {
            rememberPosition = remember;
            changed = true;
        }
        boolean ttMonitor = getBooleanValue(object, "enable_ttmonitor");
        if(ttMonitor != isEnableTtMonitor())
        {
            enableTtMonitor = ttMonitor;
            changed = true;
        }
        boolean audit = getBooleanValue(object, "audit_area");
        if(audit != isAuditArea())
        {
            auditArea = audit;
            changed = true;
        }
        // The notification interval and ad timeout are accepted only when positive; the
        // notification interval is compared against its millisecond getter.
        long notificationInterval = getLongValue(object, "notification_check_interval");
        if(notificationInterval > 0L && notificationInterval != getNotificationCheckMillis())
        {
            notificationCheckInterval = notificationInterval;
            changed = true;
        }
        int fabric = getIntSetting(object, "enable_android_fabric_library");
        if(fabric != getEnableFabricLibrary())
        {
            enableFabricLibrary = fabric;
            changed = true;
        }
        long adTimeout = getLongValue(object, "detail_ad_timeout");
        if(adTimeout > 0L && adTimeout != getDetailAdTimeout())
        {
            detailAdTimeout = adTimeout;
            changed = true;
        }
        // Any share style other than app makes isNormalWeixinShare report true.
        String shareStyle = getStringSetting(object, "weixin_share_style");
        if(!weixinShareStyle.equals(shareStyle))
        {
            weixinShareStyle = shareStyle;
            changed = true;
        }
        // When enable_ttplayer differs, the method returns true right after storing it.
        boolean ttPlayer = getBooleanValue(object, "enable_ttplayer");
        if(ttPlayer != isEnableTtPlayer())
        {
            enableTtPlayer = ttPlayer;
            return true;
        }
        return changed;
    }

    /**
     * Server user settings only move local preferences away from their defaults, and only when
     * applyDefaults is set; values the user already changed locally stay.
     */
    @Override
    protected boolean parseUserSettings(JSONObject object, boolean applyDefaults)
    {
        boolean changed = super.parseUserSettings(object, applyDefaults);
        if(applyDefaults)
        {
            int fontSize = getIntSetting(object, "font_size");
            // Applied only while fontSizePref is still the default 2: server value 1 becomes small
            // (1) and 2 becomes large (3).
            if(fontSizePref == 2 && fontSize > 0 && fontSize < 3)
            {
                if(fontSize == 1)
                {
                    fontSizePref = 1;
                }
                if(fontSize == 2)
                {
                    fontSizePref = 3;
                }
                changed = true;
            }
            int notify = getIntSetting(object, "apn_notify");
            // The server can switch notifications off here but never on.
            if(notifyEnabled && notify == 0)
            {
                notifyEnabled = false;
                changed = true;
            }
            int loadImage = getIntSetting(object, "load_image");
            // Applied only while loadImagePref is the default 2: server value 1 becomes 0 (never
            // load) and 2 becomes 1 (always load).
            if(loadImagePref == 2 && loadImage > 0 && loadImage < 3)
            {
                if(loadImage == 1)
                {
                    loadImagePref = 0;
                }
                if(loadImage == 2)
                {
                    loadImagePref = 1;
                }
                changed = true;
            }
            int savePosition = getIntSetting(object, "save_position");
            if(saveListPosition && savePosition == 0)
            {
                saveListPosition = false;
                changed = true;
            }
            int gifAutoPlay = getIntSetting(object, "gif_auto_play");
            if(autoPlayGif && gifAutoPlay == 0)
            {
                autoPlayGif = false;
                changed = true;
            }
            int videoAutoPlay = getIntSetting(object, "video_auto_play");
            // Video autoplay can only be turned on here, and doing so returns true at once.
            if(!autoPlayVideo && videoAutoPlay == 1)
            {
                autoPlayVideo = true;
                return true;
            }
        }
        return changed;
    }

    public int getEnableFabricLibrary()
    {
        return enableFabricLibrary;
    }

    public long getDetailAdTimeout()
    {
        return detailAdTimeout;
    }

    public boolean isFirstDislikeShow()
    {
        return firstDislikeShow;
    }

    public boolean isShareHotCommentGuideShow()
    {
        return shareHotCommentGuideShow;
    }

    /**
     * Counts a missing first-frame message while counting is still allowed and persists the count;
     * once it reaches 3, the flag goes off. Example: a count of 2 rises to 3, is saved, and
     * canUseRenderFirstFrameMsg then returns false.
     */
    public void setRenderFirstFrameMsgNotSent()
    {
        Logger.e("AppData", "setRenderFirstFrameMsgNotSent called");
        if(canSendRenderFirstFrameMsg)
        {
            renderFirstFrameMsgNotSend++;
            SharedPreferences.Editor editor = getAppPreferences(context).edit();
            editor.putInt("render_first_frame_msg_not_send", renderFirstFrameMsgNotSend);
            SharedPrefsEditorCompat.apply(editor);
        }
        if(renderFirstFrameMsgNotSend >= 3)
        {
            canSendRenderFirstFrameMsg = false;
        }
    }

    /**
     * Also needs API level 17 or newer.
     */
    public boolean canUseRenderFirstFrameMsg()
    {
        if(canSendRenderFirstFrameMsg && Build.VERSION.SDK_INT >= 17)
        {
            return true;
        }
        return false;
    }

    /**
     * Queries the OpenGL limit once and caches it; a result of 0 is treated as not yet known and
     * queried again on the next call.
     */
    public int getMaxTextureSize()
    {
        if(maxTextureSize == 0)
        {
            int[] values = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, values, 0);
            maxTextureSize = values[0];
        }
        return maxTextureSize;
    }

    /**
     * Both last-video getters report 0 unless setLastVideoStateEnabled turned the state on; none
     * of it is persisted.
     */
    public long getLastVideoGroupId()
    {
        if(lastVideoStateEnabled)
        {
            return lastVideoGroupId;
        }
        return 0L;
    }

    public int getLastVideoPosition()
    {
        if(lastVideoStateEnabled)
        {
            return lastVideoPosition;
        }
        return 0;
    }

    /**
     * True for any style other than exactly "app", including the "normal" default.
     */
    public boolean isNormalWeixinShare()
    {
        if(!"app".equals(weixinShareStyle))
        {
            return true;
        }
        return false;
    }

    /**
     * Connecting needs a device id; without one it only logs.
     */
    public void connectChatRoom()
    {
        if(!StringUtils.isEmpty(AppLog.getDeviceId()))
        {
            WebSocketManager.getInstance().connect();
            return;
        }
        Logger.e("ws", "device id is empty!");
    }

    public boolean isEssayAutoPosition()
    {
        return essayAutoPosition;
    }

    /**
     * The interval is stored in seconds and returned in millis: the default 300 gives 300000.
     */
    public long getFeedTipRefreshInterval()
    {
        return feedTipRefreshInterval * 1000L;
    }

    public String getGameTitle()
    {
        return gameTitle;
    }

    public String getGameUrl()
    {
        return gameUrl;
    }

    public boolean isGameNeedLogin()
    {
        return gameNeedLogin;
    }

    public SparseArray<LabelInfo> getLabelInfos()
    {
        return labelInfos;
    }

    @Override
    public Fragment createAccountFragment()
    {
        return new AccountSettingFragment();
    }

    @Override
    public boolean hasAccountFragment()
    {
        return true;
    }

    @Override
    public Fragment createMineFragment()
    {
        return createAccountFragment();
    }

    public int getLastChooseSex()
    {
        return lastChooseSex;
    }

    public boolean isLocationPublic()
    {
        return locationPublic;
    }

    public boolean isPmPush()
    {
        return pmPush;
    }

    public int getPmReceiveType()
    {
        return pmReceiveType;
    }

    // Refreshes at most once an hour, and requests at most once every 5 minutes
    public void tryRefreshUserSettings()
    {
        // Checks only run while logged in and with a network available.
        if(SessionManager.getInstance().isLogin())
        {
            long currentTimeMillis = System.currentTimeMillis();
            if(currentTimeMillis - userSettingsFetchTime >= 3600000L && currentTimeMillis - userSettingsRequestTime >= 300000L && NetworkUtils.isNetworkAvailable(context))
            {
                refreshUserSettings();
                return;
            }
        }
    }

    /**
     * Stamps the request time before starting the thread; the reply is handled in handleMsg.
     */
    public void refreshUserSettings()
    {
        userSettingsRequestTime = System.currentTimeMillis();
        new UserSettingsThread(handler).start();
    }

    @Override
    public Fragment createUserHomeFragment()
    {
        return new UserHomeFragment();
    }

    public long getMessageCheckPushInterval()
    {
        return messageCheckEnablePushInterval;
    }

    public long getMessageCheckInterval()
    {
        return messageCheckInterval;
    }

    public long getMessageCheckInChatInterval()
    {
        return messageCheckInChatInterval;
    }

    /**
     * Both methods push the current host to EventSender and differ only in enabling or disabling
     * it.
     */
    public void startEventSender()
    {
        EventSender.getInstance().setHost(eventSenderHost);
        EventSender.getInstance().setEnabled(true);
    }

    public void stopEventSender()
    {
        EventSender.getInstance().setHost(eventSenderHost);
        EventSender.getInstance().setEnabled(false);
    }

    // The host expires after 2 days
    public String getEventSenderHost()
    {
        // A record time of 0 counts as expired too, so an unset host reads as empty; clearing
        // happens only in memory until saveData writes it.
        if(System.currentTimeMillis() - eventSenderHostRecordTime > 172800000L)
        {
            eventSenderHost = "";
            eventSenderHostRecordTime = 0L;
        }
        return eventSenderHost;
    }

    /**
     * True in debug logging builds or when the manifest channel value read through AppConfigUtils
     * equals local_test.
     */
    public boolean isLocalTestChannel()
    {
        AppConfigUtils manifestReader = AppConfigUtils.getInstance(context);
        if(!Logger.debug() && !"local_test".equals(manifestReader.getString("meta_umeng_channel", "")))
        {
            return false;
        }
        return true;
    }

    @Override
    public String getFeedbackAppKey()
    {
        return "neihan_android";
    }

    public boolean isAllowRefresh()
    {
        return allowRefresh;
    }

    public long getNotificationCheckMillis()
    {
        return notificationCheckInterval * 1000L;
    }

    @Override
    public ModuleManager getModule(ItemType type)
    {
        return getItemHandler(type);
    }

    /**
     * Ignores a time of 0 and only moves a list's time forward: stored 100 with new 90 is ignored,
     * new 120 is stored and saved.
     */
    public void updateRefreshTime(int listId, long time)
    {
        if(time != 0L)
        {
            String key = refreshTimeKey(listId);
            Long oldTime = lastRefreshTimes.get(key);
            if(oldTime == null || oldTime < time)
            {
                lastRefreshTimes.put(key, time);
                saveRefreshTime(key, oldTime, time);
            }
        }
    }

    public void setLinkAdRefreshTime(long linkAdRefreshTime)
    {
        this.linkAdRefreshTime = linkAdRefreshTime;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putLong("link_ad_refresh_time", this.linkAdRefreshTime);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Stores the values in memory only; whether the getters return them depends on
     * lastVideoStateEnabled.
     */
    public void setLastVideoPlayState(long lastVideoGroupId, int lastVideoPosition)
    {
        Logger.d("AppData", "setLastVideoPlayState called group id " + lastVideoGroupId + " position " + lastVideoPosition);
        this.lastVideoGroupId = lastVideoGroupId;
        this.lastVideoPosition = lastVideoPosition;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        super.onActivityPaused(activity);
        // Pause work runs one second later through DelayedPauseTask.
        handler.postDelayed(new DelayedPauseTask(this), 1000L);
    }

    /**
     * After base setup it reports the app track, registers for login changes and initializes
     * channels, then decides on the event sender.
     */
    @Override
    protected void initApp(Context context)
    {
        super.initApp(context);
        reportAppTrack(context);
        SessionManager.getInstance().addLoginStateListener(this);
        ChannelManager.init(this.context);
        try
        {
            // The event sender is enabled only with an unexpired host on a local-test channel or
            // debug build; otherwise it is disabled, and an exception here leaves it as it was.
            if(!StringUtils.isEmpty(getEventSenderHost()) && isLocalTestChannel())
            {
                startEventSender();
                return;
            }
            EventSender.getInstance().setEnabled(false);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public void setWifiAutoPlayRelatedVideo(Context context, boolean wifiAutoPlayRelatedVideo)
    {
        if(this.wifiAutoPlayRelatedVideo != wifiAutoPlayRelatedVideo)
        {
            this.wifiAutoPlayRelatedVideo = wifiAutoPlayRelatedVideo;
            SharedPreferences.Editor editor = getAppPreferences(context).edit();
            editor.putBoolean("wifi_auto_play_related_video", this.wifiAutoPlayRelatedVideo);
            SharedPrefsEditorCompat.apply(editor);
        }
    }

    public void removeAppDataListener(AppDataListener listener)
    {
        appDataListeners.remove(listener);
    }

    public void setLinkAdJson(String linkAdJson)
    {
        this.linkAdJson = linkAdJson;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putString("link_ad_json", this.linkAdJson);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Posts each item's group id to the delete endpoint one item at a time; items without an essay
     * are skipped, and a failure is logged without stopping the rest.
     */
    void doDeleteEssays(List<EssayItem> list)
    {
        int size = list.size();
        for(int index = 0; index < size; index++)
        {
            EssayItem item = list.get(index);
            if(item != null && item.essay != null)
            {
                try
                {
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("group_id", String.valueOf(item.essay.groupId)));
                    String response = NetworkUtils.executePost(8192, SessionManager.DELETE_UGC_URL, params);
                    Logger.d("AppData", "delete essay response: " + response);
                }
                catch(Throwable throwable)
                {
                    Logger.d("AppData", "delete essay exception: " + throwable);
                }
            }
        }
    }

    public void setHasNewDongtai(boolean hasNewDongtai)
    {
        if(hasNewDongtai == this.hasNewDongtai)
        {
            return;
        }
        this.hasNewDongtai = hasNewDongtai;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("has_new_dongtai", this.hasNewDongtai);
        SharedPrefsEditorCompat.apply(editor);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Returns a fresh default position when none is saved, without storing it, so callers always
     * get a non-null value.
     */
    public ListPosition getListPosition(int listId)
    {
        String key = listKey(listId);
        if(key == null)
        {
            return null;
        }
        ListPosition saved = listPositions.get(key);
        ListPosition listPosition = saved;
        if(saved == null)
        {
            listPosition = new ListPosition();
        }
        Logger.d("lastpos", "get list id " + listId + "postion is " + listPosition.position);
        return listPosition;
    }

    @Override
    public CommentActivity.CommentFactory createCommentFactory(Activity activity)
    {
        return new EssayCommentHelper();
    }

    /** An essay the app holds (the feeds' shared copies), by its group id. */
    @Override
    public ActionSource getActionSource(ItemKey key, ItemType type)
    {
        Essay essay = essayCache.get(String.valueOf(key.groupId));
        // A cached essay of a different item type yields null.
        return essay != null && essay.itemType == type ? essay : null;
    }

    @Override
    public void setShareWhenFavor(Context context, boolean shareWhenFavor)
    {
        this.shareWhenFavor = shareWhenFavor;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("share_when_favor", this.shareWhenFavor);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setNeedRefresh(boolean needRefresh)
    {
        this.needRefresh = needRefresh;
    }

    /**
     * Mode 1 loads always, mode 2 loads only on Wi-Fi, and any other mode loads never.
     */
    public boolean shouldLoadImage(Context context)
    {
        if(loadImagePref == 1)
        {
            return true;
        }
        if(loadImagePref == 2)
        {
            return NetworkUtils.isWifi(context);
        }
        return false;
    }

    /**
     * private_message links trigger a message pull only when the app is in the foreground with a
     * network, and return false either way; other links go to the base class.
     */
    @Override
    public boolean handleSchemaUrl(String url)
    {
        if(!StringUtils.isEmpty(url) && StringUtils.equal(Uri.parse(url).getHost(), "private_message"))
        {
            String packageName = context.getPackageName();
            if(MediaAppUtil.isAppForeground(context, packageName, this) && NetworkUtils.isNetworkAvailable(context))
            {
                ChatManager.getInstance().pullMessages();
            }
            return false;
        }
        return super.handleSchemaUrl(url);
    }

    public ShareService getShareService()
    {
        return shareModuleHolder.getShareService();
    }

    // Fetches the ugc settings at most every 12 hours, and requests at most once an hour
    public void checkUgcSettings(Context context)
    {
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - ugcSettingsFetchTime < 43200000L || currentTimeMillis - ugcSettingsRequestTime < 3600000L || !NetworkUtils.isNetworkAvailable(context))
        {
            return;
        }
        // The request time is set before the thread starts, so a second resume within the hour is
        // turned away even if the first request fails.
        ugcSettingsRequestTime = currentTimeMillis;
        new UgcSettingsThread(this, context.getApplicationContext()).start();
    }

    @Override
    public void setShareWhenFavorShowed(Context context, boolean shareWhenFavorShowed)
    {
        this.shareWhenFavorShowed = shareWhenFavorShowed;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("share_when_favor_showed", this.shareWhenFavorShowed);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * The record time moves only when the host changes, so setting the same host again does not
     * extend its two-day life.
     */
    public void setEventSenderHost(String eventSenderHost)
    {
        if(eventSenderHost != null && !eventSenderHost.equals(this.eventSenderHost))
        {
            this.eventSenderHost = eventSenderHost;
            eventSenderHostRecordTime = System.currentTimeMillis();
        }
        // Even with the host unchanged, the sender is started or stopped to match whether the host
        // is empty.
        if(StringUtils.isEmpty(eventSenderHost))
        {
            stopEventSender();
            return;
        }
        startEventSender();
    }

    public void setShowDiscoveryRedPoint(boolean showDiscoveryRedPoint)
    {
        if(this.showDiscoveryRedPoint == showDiscoveryRedPoint)
        {
            return;
        }
        this.showDiscoveryRedPoint = showDiscoveryRedPoint;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("show_discovery_red_point", showDiscoveryRedPoint);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void clearListPosition(int listId)
    {
        if(listPositions != null)
        {
            listPositions.remove(String.valueOf(listId));
        }
    }

    /**
     * Fetches ugc settings, then posts the texts to the handler so they are applied off this
     * thread.
     */
    void fetchUgcSettings(Context context)
    {
        try
        {
            String response = NetworkUtils.executeGet(-1, "http://api.example/2/essay/settings/");
            JSONObject object = new JSONObject(response);
            // JSONObject.get throws when message is missing, and that lands in the catch below.
            if(!"success".equals(object.get("message")))
            {
                Logger.d("AppData", "get settings error: " + response);
                return;
            }
            JSONObject data = object.optJSONObject("data");
            JSONObject ugc = null;
            if(data != null)
            {
                ugc = data.optJSONObject("ugc");
            }
            String presetText;
            String placeholder;
            // A reply without a ugc object yields empty texts, which still replace the current
            // ones.
            if(ugc != null)
            {
                presetText = ugc.optString("presettext");
                placeholder = ugc.optString("placeholder");
            } else
            {
                presetText = "";
                placeholder = "";
            }
            UgcSettingsRunnable runnable = new UgcSettingsRunnable(this, presetText, placeholder);
            handler.post(runnable);
            return;
        }
        catch(Throwable throwable)
        {
            MediaAppUtil.handleException(context, throwable);
            return;
        }
    }

    public void setFeedChanged(boolean feedChanged)
    {
        this.feedChanged = feedChanged;
    }

    public void clearListPositions()
    {
        if(listPositions != null)
        {
            listPositions.clear();
        }
    }

    /**
     * Only marks load_image as changed for the base class and updates memory; saveData writes the
     * value.
     */
    public void setLoadImagePref(int loadImagePref)
    {
        changedSettingKeys.add("load_image");
        this.loadImagePref = loadImagePref;
    }

    public void setUgcPublishEssayNew(boolean ugcPublishEssayNew)
    {
        if(this.ugcPublishEssayNew == ugcPublishEssayNew)
        {
            return;
        }
        this.ugcPublishEssayNew = ugcPublishEssayNew;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("ugc_publish_essay_new", this.ugcPublishEssayNew);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Same pattern as setLoadImagePref, marking font_size as changed.
     */
    public void setFontSizePref(int fontSizePref)
    {
        changedSettingKeys.add("font_size");
        this.fontSizePref = fontSizePref;
    }

    public void setAppGuideShown(boolean shown)
    {
        appGuideShown = shown;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("app_guid_showed_V5.5.0", appGuideShown);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean hasNewDongtai()
    {
        return hasNewDongtai;
    }

    public void setTabPosition(int tabPosition)
    {
        this.tabPosition = tabPosition;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putInt("tab_position", this.tabPosition);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setUgcVoteSlideGuide(boolean ugcVoteSlideGuide)
    {
        if(ugcVoteSlideGuide == this.ugcVoteSlideGuide)
        {
            return;
        }
        this.ugcVoteSlideGuide = ugcVoteSlideGuide;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("ugc_vote_slide_guide", this.ugcVoteSlideGuide);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean isNeedRefresh()
    {
        return needRefresh;
    }

    /**
     * Message 7991 carries the user settings reply; a Result updates the three settings, each of
     * which is saved only if it changed.
     */
    @Override
    public void handleMsg(Message message)
    {
        super.handleMsg(message);
        if(message.what == 7991)
        {
            if(message.obj instanceof UserSettingsThread.Result)
            {
                UserSettingsThread.Result result = (UserSettingsThread.Result)message.obj;
                setLocationPublic(result.locationPublic);
                setPmPush(result.pmPush);
                setPmReceiveType(result.pmReceiveType);
            }
            // The fetch time is stamped for any 7991 message, whatever its payload, which holds
            // off tryRefreshUserSettings for an hour.
            userSettingsFetchTime = System.currentTimeMillis();
        }
    }

    public void setLastChooseSex(int lastChooseSex)
    {
        this.lastChooseSex = lastChooseSex;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putInt("last_choose_sex", this.lastChooseSex);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setInVoteMode(boolean inVoteMode)
    {
        if(inVoteMode == this.inVoteMode)
        {
            return;
        }
        this.inVoteMode = inVoteMode;
    }

    public boolean hasShowSubscribeRedTip()
    {
        return hasShowSubscribeRedTip;
    }

    public void setSubscribeRedTipShown()
    {
        hasShowSubscribeRedTip = true;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("has_show_subscribe_red_tip", true);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setPmReceiveType(int pmReceiveType)
    {
        if(this.pmReceiveType == pmReceiveType)
        {
            return;
        }
        this.pmReceiveType = pmReceiveType;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putInt("pm_receive_type", this.pmReceiveType);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setUgcVoteEssayNew(boolean ugcVoteEssayNew)
    {
        if(this.ugcVoteEssayNew == ugcVoteEssayNew)
        {
            return;
        }
        this.ugcVoteEssayNew = ugcVoteEssayNew;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("ugc_vote_essay_new", this.ugcVoteEssayNew);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Returns -1 for a page with no recorded leave time.
     */
    public long getLastLeaveTimestamp(int page)
    {
        if(lastLeaveTimestamps.get(page) == null)
        {
            return -1L;
        }
        return lastLeaveTimestamps.get(page).longValue();
    }

    public void setSubscribeTipClicked()
    {
        subscribeTipClicked = true;
    }

    /**
     * Each slide-back is counted; the third one marks the hint as shown instead of storing the
     * count.
     */
    @Override
    public void onSlideBack(boolean slided)
    {
        super.onSlideBack(slided);
        slideShowTime++;
        if(slideShowTime > 2)
        {
            setSlideHintShowed(context, true);
            return;
        }
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putInt("slide_show_time", slideShowTime);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Returns 0 for a list with no recorded refresh; times are in the units given to
     * updateRefreshTime.
     */
    public long getLastRefreshTime(int listId)
    {
        Long time = lastRefreshTimes.get(refreshTimeKey(listId));
        if(time == null)
        {
            return 0L;
        }
        return time;
    }

    public void setHasShowRefreshTip(boolean hasShowRefreshTip)
    {
        this.hasShowRefreshTip = hasShowRefreshTip;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("has_show_refresh_tip", hasShowRefreshTip);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean isSubscribeTipClicked()
    {
        return subscribeTipClicked;
    }

    /**
     * Both autoplay setters mark their settings key as changed and update memory only.
     */
    public void setAutoPlayGif(boolean autoPlayGif)
    {
        changedSettingKeys.add("gif_auto_play");
        this.autoPlayGif = autoPlayGif;
    }

    public boolean isShowDiscoveryRedPoint()
    {
        return showDiscoveryRedPoint;
    }

    public void setAutoPlayVideo(boolean autoPlayVideo)
    {
        changedSettingKeys.add("video_auto_play");
        this.autoPlayVideo = autoPlayVideo;
    }

    public boolean isNearbySexFilterTipShown()
    {
        return nearbySexFilterTip;
    }

    public void setNearbySexFilterTipShown()
    {
        nearbySexFilterTip = true;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("nearby_sex_filter_tip", true);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * This overload marks repost_favor as changed for syncing, while the Context overload writes
     * the preference at once.
     */
    @Override
    public void setShareWhenFavor(boolean shareWhenFavor)
    {
        changedSettingKeys.add("repost_favor");
        this.shareWhenFavor = shareWhenFavor;
    }

    /**
     * Memory only; the Context overload persists the flag.
     */
    @Override
    public void setShareWhenFavorShowed(boolean shareWhenFavorShowed)
    {
        this.shareWhenFavorShowed = shareWhenFavorShowed;
    }

    public boolean isFeedChanged()
    {
        return feedChanged;
    }

    public void setModeSwitched(boolean switched)
    {
        modeSwitched = switched;
    }

    public boolean isUgcPublishEssayNew()
    {
        return ugcPublishEssayNew;
    }

    public String getCategoryEtag()
    {
        return categoryEtag;
    }

    public void setTabLiveNew(boolean tabLiveNew)
    {
        this.tabLiveNew = tabLiveNew;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("tab_live_new", tabLiveNew);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setAnchorHintShow(boolean anchorHintShow)
    {
        this.anchorHintShow = anchorHintShow;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("anchor_hint_show", anchorHintShow);
        SharedPrefsEditorCompat.apply(editor);
    }

    /**
     * Compares the app context channel directly, unlike isLocalTestChannel, which reads the
     * manifest value and also accepts debug builds.
     */
    public boolean isLocalTest()
    {
        return StringUtils.equal("local_test", appContext.getChannel());
    }

    public void setInShareMode(boolean inShareMode)
    {
        this.inShareMode = inShareMode;
    }

    public boolean isAppGuideShown()
    {
        return appGuideShown;
    }

    public long getMobileMaxUploadSize()
    {
        return mobileMaxUploadSize;
    }

    public void setLocationPublic(boolean locationPublic)
    {
        if(this.locationPublic == locationPublic)
        {
            return;
        }
        this.locationPublic = locationPublic;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("location_public", this.locationPublic);
        SharedPrefsEditorCompat.apply(editor);
    }

    public long getWifiMaxUploadSize()
    {
        return wifiMaxUploadSize;
    }

    public void setPmPush(boolean pmPush)
    {
        if(this.pmPush == pmPush)
        {
            return;
        }
        this.pmPush = pmPush;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("pm_push", this.pmPush);
        SharedPrefsEditorCompat.apply(editor);
    }

    public void setAllowRefresh(boolean allowRefresh)
    {
        this.allowRefresh = allowRefresh;
    }

    public boolean isUgcVoteSlideGuide()
    {
        return ugcVoteSlideGuide;
    }

    public void setFirstDislikeShow(boolean firstDislikeShow)
    {
        if(this.firstDislikeShow == firstDislikeShow)
        {
            return;
        }
        this.firstDislikeShow = firstDislikeShow;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("first_dislike_show", this.firstDislikeShow);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean isInVoteMode()
    {
        return inVoteMode;
    }

    public void setShareHotCommentGuideShow(boolean shareHotCommentGuideShow)
    {
        if(this.shareHotCommentGuideShow == shareHotCommentGuideShow)
        {
            return;
        }
        this.shareHotCommentGuideShow = shareHotCommentGuideShow;
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean("share_hot_comment_guide_show", this.shareHotCommentGuideShow);
        SharedPrefsEditorCompat.apply(editor);
    }

    public boolean isUgcVoteEssayNew()
    {
        return ugcVoteEssayNew;
    }

    public void setLastVideoStateEnabled(boolean lastVideoStateEnabled)
    {
        this.lastVideoStateEnabled = lastVideoStateEnabled;
    }

    public boolean isRememberPosition()
    {
        return rememberPosition;
    }

    /**
     * Called from switchNightMode when the night mode changes; listeners are unregistered after
     * that one call.
     */
    public interface AppDataListener
    {
        void onAppDataChanged();
    }
}
