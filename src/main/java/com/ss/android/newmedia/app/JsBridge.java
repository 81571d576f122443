/*
 * Connects a WebView page to native app features. Page requests arrive in two ways: as URLs passed
 * to reportLocalEvent or handleUrl, or as a Base64 message queue that the page hands back after a
 * fetch call. Each request is posted to mHandler on the main looper, and handleMsg routes it to
 * handleLocalUri or handleJsCall. handleJsCall decides whether the page's host may call the
 * requested function, using the trusted-host check, a per-host JsConfig obtained through the
 * config call, or fixed method lists; dispatchCall then runs it, and sendCallback writes the JSON
 * reply back into the page as a script call. Sharing, login, config loading and downloads keep
 * pending state in fields between the first call and a later message, resume or download event.
 * Context, WebView, gallery callback and dialog are held through weak references, so paths check
 * for a missing object before acting.
 */
package com.ss.android.newmedia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.android.common.AppInfo;
import com.ss.android.common.app.IBaseFragmentActivity;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.ClipboardUtils;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskIntentUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.common.util.WebViewUtils;
import com.ss.android.download.DownloadData;
import com.ss.android.download.DownloadManager;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.DownloadUtils;
import com.ss.android.newmedia.ImageCache;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.activity.BrowserActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.share.QQShareHelper;
import com.ss.android.theme.NightModeHelper;
import com.ss.android.utility.HashUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance adds itself to sListeners when built and is removed by onActivityDestroy; that
 * static list is how a loaded JsConfig reaches the bridge that asked for it. The bridge is also
 * the listener of its own MessageHandler, so handleMsg receives the messages posted to mHandler.
 */
public class JsBridge implements MessageHandler.LoadMoreListener {
    protected WeakReference<Context> mContextRef;
    protected WeakReference<WebView> mWebViewRef;
    protected WeakReference<GalleryCallback> mGalleryRef;
    protected BaseAppData mAppData;
    protected JsConfigManager mJsConfigManager;
    /**
     * Built on the main looper in the constructor; bridge calls, local URIs, image-ready messages
     * and the share timeout all pass through it, so their handling runs on the main thread.
     */
    protected Handler mHandler;
    IWXAPI mWxApi;
    /**
     * Set on the first initWxApi attempt that has a context, so a failed registration is not
     * retried for the life of this bridge.
     */
    boolean mWxInitAttempted;
    
    /**
     * Maps a download id to the listener registered by startDownload; releaseDownloadTasks
     * unregisters them and sets the map to null, after which startDownload creates it again.
     */
    protected Map<Long, DownloadProgressListener> mDownloadTasks = new HashMap<Long, DownloadProgressListener>();
    protected DownloadManager.IDownloadManager mDownloadManager;
    /**
     * Set by setAdInfo and returned to the page by the adInfo call.
     */
    private long mAdId;
    private String mAdLogExtra;
    protected WeakReference<AlertDialogBuilder> mDialogRef;
    
    /**
     * Config for the host in mJsConfigHost; handleJsCall applies it only while the WebView's
     * current host still equals that host.
     */
    private JsConfig mJsConfig = null;
    private String mJsConfigHost = null;
    /**
     * Time in milliseconds of the last refresh_user_info request that went through, used to drop
     * repeats within 3000 ms.
     */
    private long mLastRefreshTime = 0;
    
    /**
     * A config call whose JsConfig was not cached leaves its callback id and key here, and
     * applyPendingConfig answers it when a matching key is loaded. A new config call clears both
     * first, so only the latest request can be answered.
     */
    private String mPendingCallbackId;
    private String mPendingConfigKey;

    /**
     * Set by login when the page passed a callback id; sendLoginResult reports and clears it on
     * the next activity resume. A null platform means the generic login screen was opened.
     */
    private String mPendingLoginCallback;
    private String mPendingPlatform = null;
    
    /**
     * Filled once by putAppInfo: mPublicMethods gets the public and the protected lists,
     * mLegacyMethods the legacy list, and appInfo returns one of them as supportList.
     */
    private final JSONArray mPublicMethods = new JSONArray();
    private final JSONArray mLegacyMethods = new JSONArray();
    private boolean mMethodListsLoaded = false;

    /**
     * Counter that tags each share waiting for an image. Only an MSG_IMAGE_READY whose
     * params.sequence equals the current value is acted on, and acting on it raises the counter,
     * so the second message for the same share is ignored.
     */
    private int mShareSequence = 0;
    /**
     * Per-name cache for getMethodList, keyed by LIST_PUBLIC, LIST_PROTECTED or LIST_LEGACY.
     */
    private HashMap<String, List<String>> mMethodCache = new HashMap<>();
    
    private static final String TAG = JsBridge.class.getSimpleName();
    
    /**
     * One parsed entry of the page's message queue, filled by handleFetchQueue from the
     * __msg_type, __callback_id, func, params and JSSDK fields and handed to handleJsCall through
     * mHandler.
     */
    public static class JsCallMessage {
        public int jssdkVersion;
        public String msgType;
        public String callbackId;
        public String funcName;
        public JSONObject params;

        protected JsCallMessage() {
        }
    }

    /**
     * Runs on the main thread for each queued page message; only "call" messages are handled,
     * others are dropped. The order matters: config is answered before any permission check,
     * appInfo is answered after the check whatever its outcome, and every other function must pass
     * the check before it runs.
     */
    private void handleJsCall(JsCallMessage msg) throws JSONException {
        String currentUrl = null;
        if (MSG_TYPE_CALL.equals(msg.msgType)) {
            JSONObject result = new JSONObject();
            boolean isConfig = MSG_FUNC_CONFIG.equals(msg.funcName);
            if (isConfig) {
                // A config call replaces any earlier pending one, so an older load that finishes
                // later no longer matches in applyPendingConfig.
                mPendingConfigKey = null;
                mPendingCallbackId = null;
                if (!StringUtils.isEmpty(msg.callbackId)) {
                    // resolveConfig returns false when it has queued a load or the page is not on
                    // an http URL; then no reply is sent now, and a queued load is answered later
                    // by applyPendingConfig.
                    if (resolveConfig(msg.callbackId, msg.params, result)) {
                        sendCallback(msg.callbackId, result);
                    }
                }
                return;
            }

            WebView webView = getWebView();
            if (webView != null) {
                currentUrl = webView.getUrl();
            }

            // The stored config counts only for the host it was fetched for; after navigating to
            // another host, config is null and config-based permission falls away.
            JsConfig config = isConfigHost(currentUrl) ? mJsConfig : null;
            boolean authorized = false;
            // Permission order: trusted hosts may call anything. Otherwise, pages on JSSDK 2 or
            // later, or all pages when the app forces JS permission, need the function in the
            // config's callList, and older SDK pages use the legacy list. The public list is
            // checked last as a fallback for all of them.
            boolean safeDomain = isSafeDomain(currentUrl);
            if (safeDomain) {
                authorized = true;
            } else if (mAppData.isForceJsPermission() || msg.jssdkVersion >= 2) {
                if (config != null && config.callList.contains(msg.funcName)) {
                    authorized = true;
                }
            } else {
                List<String> list = getMethodList(LIST_LEGACY);
                if (list != null && list.contains(msg.funcName)) {
                    authorized = true;
                }
            }

            if (!authorized) {
                List<String> list = getMethodList(LIST_PUBLIC);
                if (list != null && list.contains(msg.funcName)) {
                    authorized = true;
                }
            }

            // appInfo is answered even for pages that fail the check, but putAppInfo then leaves
            // out device and user ids unless the host is trusted or its config lists them.
            if (MSG_FUNC_APP_INFO.equals(msg.funcName)) {
                if (!StringUtils.isEmpty(msg.callbackId)) {
                    Log.d(TAG, "version = " + msg.jssdkVersion + "; safeDomain = " + safeDomain);
                    putAppInfo(result, msg.jssdkVersion, config, safeDomain);
                    sendCallback(msg.callbackId, result);
                }
                return;
            }

            // Example: an untrusted page on JSSDK 2 with no config asks for "share"; share is not
            // in the public list, so the reply is code -1. The same page on JSSDK 1 passes through
            // the legacy list, which contains share.
            if (!authorized) {
                result.put("code", -1);
                sendCallback(msg.callbackId, result);
                return;
            }

            // dispatchCall returns true when it has filled result and a reply should go out now;
            // login and close return false, and login answers later through sendLoginResult.
            boolean async = dispatchCall(msg, result);
            if (!StringUtils.isEmpty(msg.callbackId)) {
                if (async) {
                    sendCallback(msg.callbackId, result);
                }
            }
        }
    }
    
    /**
     * Final step of a share, called directly when there is no image, or from handleMsg once the
     * image step ends or times out. Only an http image URL is passed to the QQ helpers; WeChat
     * gets thumbData instead, which is null if no thumbnail was made. Unknown platforms do
     * nothing.
     */
    private void doShare(ShareParams params) {
        String platform = params.platform;
        String title = params.title;
        String desc = params.desc;
        String url = params.url;
        String image = DownloadUtils.isHttpUrl(params.image) ? params.image : null;
        byte[] thumbData = params.thumbData;
        String localImagePath = params.localImagePath;

        if (SHARE_PLATFORM_WEIXIN.equals(platform)) {
            shareToWeixin(false, title, desc, url, thumbData);
        } else if (SHARE_PLATFORM_WEIXIN_TIMELINE.equals(platform)) {
            shareToWeixin(true, title, desc, url, thumbData);
        } else if (SHARE_PLATFORM_QQ_ZONE.equals(platform) || "qzone".equals(platform)) {
            shareToQq(true, title, desc, image, localImagePath, url);
        } else if (SHARE_PLATFORM_QQ_FRIEND.equals(platform)) {
            shareToQq(false, title, desc, image, localImagePath, url);
        }
    }
    
    /**
     * Bridges registered by the constructor; a config load is offered to all of them, and each
     * checks the key against its own pending request.
     */
    protected static ListenerList<JsBridge> sListeners = new ListenerList<JsBridge>();
    /**
     * Offers a loaded config to each registered bridge. config may be null when loading produced
     * none, which the waiting bridge reports as code 0.
     */
    static void notifyJsConfigLoaded(final String key, final JsConfig config, final String hostName) {
        if (Logger.debug()) Logger.d(TAG, "onJsConfigLoaded " + key);
        for (JsBridge listener : sListeners) {
            if (listener != null) {
                listener.applyPendingConfig(key, config, hostName);
            }
        }
    }
    
    /**
     * Answers the pending config call only if key matches mPendingConfigKey and a callback id is
     * waiting. The pending state is cleared before the host check, so a reply dropped for a
     * changed host is not retried.
     */
    private void applyPendingConfig(String key, JsConfig config, String domain) {
        if (key == null || !key.equals(mPendingConfigKey) || StringUtils.isEmpty(mPendingCallbackId)) {
            return;
        }

        String callbackId = mPendingCallbackId;
        mPendingConfigKey = null;
        mPendingCallbackId = null;
        WebView webView = getWebView();
        String currentUrl = null;
        if (webView != null) {
            currentUrl = webView.getUrl();
        }
        // No reply is sent when the page is no longer on an http URL or has moved to a host other
        // than domain; the page then gets no callback for its config call.
        if(!StringUtils.isEmpty(currentUrl)&&DownloadUtils.isHttpUrl(currentUrl)) {
            try {
                String host = Uri.parse(currentUrl).getHost();
                if (host == null || !host.equals(domain)) {
                    // Domain changed so ignore the config message.
                    return;
                }
                JSONObject result = new JSONObject();
                // code is 1 when a config arrived and 0 when it is null; in both cases mJsConfig
                // and mJsConfigHost are replaced, so a null config also removes earlier grants for
                // this host.
                result.put("code", config != null ? 1 : 0);
                mJsConfig = config;
                mJsConfigHost = host;
                sendCallback(callbackId, result);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void putAppInfo(JSONObject result, int jssdkVersion, JsConfig config, boolean safeDomain) throws JSONException {
        // The flag is set before the lists are built, so the arrays are filled at most once per
        // bridge, even if building them throws part way.
        if (!mMethodListsLoaded) {
            mMethodListsLoaded = true;
            try {
                List<String> list = getMethodList(LIST_PUBLIC);
                for (String item : list) {
                    mPublicMethods.put(item);
                }
                list = getMethodList(LIST_PROTECTED);
                for (String item : list) {
                    mPublicMethods.put(item);
                }
                list = getMethodList(LIST_LEGACY);
                for (String item : list) {
                    mLegacyMethods.put(item);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // The name falls back from the getAppName hook to the app context, and the version from
        // the AppLog value to the app context.
        AppInfo app = mAppData.getAppContext();
        boolean includeDeviceId = false;
        boolean includeUserId = false;
        String appName = getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = app.getAppName();
        }
        result.put("appName", appName);
        result.put("aid", app.getAppId());
        String appVersion = AppLog.getAppVersion();
        if (StringUtils.isEmpty(appVersion)) {
            appVersion = app.getVersion();
        }
        result.put("appVersion", appVersion);
        result.put("versionCode", app.getVersionCode());
        result.put("netType", NetworkUtils.getNetworkAccessType(app.getContext()));
        // JSSDK 0 or 1 gets the legacy list; later versions get the public and protected names
        // together.
        result.put("supportList", jssdkVersion <= 1 ? mLegacyMethods : mPublicMethods);
        result.put("code", 1);
        // Trusted hosts get both identifiers; other hosts get only those their config's infoList
        // names, and none without a config. device_id is also left out when empty, and user_id
        // when no one is logged in.
        if (safeDomain) {
            includeDeviceId = true;
            includeUserId = true;
        } else if (config != null) {
            includeDeviceId = config.infoList.contains("device_id");
            includeUserId = config.infoList.contains("user_id");
        }
        String deviceId = AppLog.getDeviceId();
        if (includeDeviceId && !StringUtils.isEmpty(deviceId)) {
            result.put("device_id", deviceId);
        }

        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isLogin() && includeUserId) {
            result.put("user_id", sessionManager.getUserId());
        }

        // In debug builds the effective callList and infoList are echoed back so the page can see
        // what its config granted.
        if (config != null && Logger.debug()) {
            JSONArray list = new JSONArray();
            for (String item : config.callList) {
                list.put(item);
            }
            result.put("callList", list);
            list = new JSONArray();
            for (String item : config.infoList) {
                list.put(item);
            }
            result.put("infoList", list);
        }
    }

    /**
     * Shared by all instances in parseImageList; each use is inside synchronized on the array
     * itself, and inflated data must fit in fewer than its 8192 bytes.
     */
    static final byte[] sInflateBuffer = new byte[8192];

    /**
     * Per-download listener registered by startDownload; it turns progress into onGameProgress
     * calls no more often than shouldNotifyProgress allows, and reports completion through
     * onGameComplete.
     */
    class DownloadProgressListener implements DownloadManager.IDownloadManager {
        private int lastProgress = 0;
        /**
         * Minimum step, in percent, between two progress reports.
         */
        private final int progressStep = 20;

        @Override
        public void onDownloadEvent(long downloadId) {
        }

        /**
         * Reports the first value of 3 or more, then only values at least 20 above the last
         * reported one. Example: starting from 0, progress 1 is skipped, 5 is reported, 20 is
         * skipped (15 above 5) and 25 is reported (20 above 5).
         */
        private boolean shouldNotifyProgress(int progress) {
            if (progress - lastProgress < progressStep && (lastProgress != 0 || progress < 3)) {
                return false;
            }
            lastProgress = progress;
            return true;
        }

        @Override
        public void onDownloadProgress(DownloadData.DownloadInfo downloadInfo, int status, long totalBytes, long currentBytes, long delta) {
            if (downloadInfo != null && getActivity() != null) {
                DownloadManager downloader = DownloadManager.getInstance(getActivity());
                String extraValue = downloader.getExtra(downloadInfo.id);
                if (!StringUtils.isEmpty(extraValue)) {
                    // The download's extra text is split on "##", and its first piece names the JS
                    // object that the game callbacks receive.
                    String[] values = extraValue.split("##");
                    if (values == null || values.length <= 0) {
                        downloader.unregisterListener(downloadInfo.id, this);
                        mDownloadTasks.remove(downloadInfo.id);
                        return;
                    }
                    String jsObjName = values[0];
                    // When status and the info's own status have the values tested here,
                    // completion is reported; otherwise progress is reported only when the total
                    // size is known.
                    if (status == 3 && downloadInfo.status == 8) {
                        notifyGameComplete(jsObjName);
                    } else if (totalBytes > 0) {
                        // Multiplying by 100 as a long before dividing keeps the integer result
                        // exact; example: 512 of 2048 bytes gives 25.
                        int percent = (int) (100L * currentBytes / totalBytes);
                        if (shouldNotifyProgress(percent)) {
                            notifyGameProgress(jsObjName, percent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background step of a share with an image: it keeps a local copy of an http image, builds a
     * JPEG thumbnail for WeChat or records the file path for QQ, then posts MSG_IMAGE_READY with
     * the same params object.
     */
    static class ShareImageTask extends AsyncTask<Void, Void, Void> {
        final Context context;
        final Handler handler;
        final ShareParams params;
        
        public ShareImageTask(Context ctx, Handler h, ShareParams p) {
            context = ctx;
            handler = h;
            params = p;
        }
        
        /**
         * A failure only leaves thumbData or localImagePath unset; the message is still posted, so
         * the share goes ahead without a picture.
         */
        protected Void prepareImage(Void... unused) {
            Bitmap bmp = null;
            try {
                String imageUrl = params.image;
                // WeChat needs inline thumbnail bytes while the QQ path takes a file path, so the
                // same cached file is used in two ways.
                boolean needWeixinThumb = SHARE_PLATFORM_WEIXIN.equals(params.platform) ||
                        SHARE_PLATFORM_WEIXIN_TIMELINE.equals(params.platform);
                
                if (DownloadUtils.isHttpUrl(imageUrl)) {
                    boolean success = false;
                    ImageCache imageCache = new ImageCache(context);
                    // The cache file name is the MD5 of the URL, so one URL maps to one file, and
                    // an existing file is reused without downloading.
                    String imageName = HashUtils.md5(imageUrl);
                    String filePath = imageCache.getImagePath(imageName);
                    String tempFileName = imageCache.getTempFileName(imageName);
                    String tempFilePath = imageCache.getTempFilePath(tempFileName);
                             
                    if (ImageCache.isStorageAvailable()) {
                        File file = new File(filePath);
                        success = file.isFile();
                        // The download writes to a temp path; success is then taken from whether
                        // the final cache file exists, not from the download result alone.
                        if (!success) {
                            success = DownloadUtils.downloadFile(context, 512000, imageUrl, null, tempFilePath, 
                                    null, tempFileName, null, null, null);
                            if (success) {
                                success = file.isFile();
                            }
                        }
                    }
                    
                    if (success) {
                        if (needWeixinThumb) {
                            bmp = BitmapUtils.decodeFile(filePath, 150, 150);
                        } else {
                            params.localImagePath = filePath;
                        }
                    }
                }
                
                if (needWeixinThumb && bmp != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The bitmap is decoded with 150 by 150 bounds and compressed as JPEG at
                    // quality 85, which keeps the thumbnail small.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    byte[] data = output.toByteArray();
                    if (data != null) {
                        params.thumbData = data;
                    }
                    output.close();
                    bmp.recycle();
                }
            } catch (Throwable t) {
                //try weixin share without pic
            }
            
            // The timeout message posted by prepareShare carries this same params object, so
            // whichever message arrives first shares with whatever image data has been set by
            // then.
            Message msg = handler.obtainMessage(MSG_IMAGE_READY, params);
            handler.sendMessage(msg);
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return prepareImage(params);
        }
    }

    /**
     * context may be null; then no JsConfigManager is set, and resolveConfig answers each config
     * call that has a client id with code 0.
     */
    public JsBridge(BaseAppData appData, Context context, DownloadManager.IDownloadManager downloadManager) {
        mAppData = appData;
        mContextRef = new WeakReference<>(context);
        mHandler = new MessageHandler(Looper.getMainLooper(), this);
        mDownloadManager = downloadManager;
        if (context != null) {
            mJsConfigManager = JsConfigManager.getInstance(context);
        }
        sListeners.add(this);
    }

    /**
     * Reply envelope: {"__msg_type":"callback","__callback_id":id,"__params":param}, with __params
     * left out when param is null. JSON errors are swallowed.
     */
    protected void sendCallback(String callbackId, JSONObject param) {
        try {
            JSONObject data = new JSONObject();
            data.put(PARAM_MESSAGE_TYPE, MSG_TYPE_CALLBACK);
            data.put(PARAM_CALLBACK_ID, callbackId);
            if (param != null) {
                data.put(PARAM_DATA, param);
            }
            sendToJs(data);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Calls the page's handler function with the JSON as its argument. The getter methods supply
     * the object and function names, so a subclass can direct replies to another JS object.
     * Nothing is sent once the WebView is gone.
     */
    private void sendToJs(JSONObject data) {
        if (data != null) {
            WebView webView = getWebView();
            if (webView != null) {
                String func = getJsObjectName() + "." + getJsCallbackName() + "(" + data.toString() + ")";
                WebViewUtils.loadJs(webView, func);
                if (Logger.debug())
                    Logger.v(TAG, "js_msg " + func);
            }
        }
    }
    
    /**
     * Same envelope as sendCallback, but typed "event" with __event_id, for pushes the page did
     * not ask for; an empty event name sends nothing.
     */
    public void sendEvent(String event, JSONObject param) {
        try {
            if (StringUtils.isEmpty(event)) {
                return;
            }
            JSONObject data = new JSONObject();
            data.put(PARAM_MESSAGE_TYPE, MSG_TYPE_EVENT);
            data.put(PARAM_EVENT_ID, event);
            if (param != null) {
                data.put(PARAM_DATA, param);
            }
            sendToJs(data);
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Needs an IBaseFragmentActivity whose view is still valid, and a gallery callback taken from
     * setGalleryCallback first and from the activity second. Returns true only when at least one
     * image was shown.
     */
    private boolean openGallery(JSONObject params, JSONObject result) {
        try {
            Activity act = getActivity();
            GalleryCallback callback = null;
            if (act instanceof IBaseFragmentActivity) {
                IBaseFragmentActivity baseAct = (IBaseFragmentActivity)act;
                if (!baseAct.isViewValid()) {
                    return false;
                }
            } else {
                return false;
            }
            if (mGalleryRef != null) {
                callback = mGalleryRef.get();
            }
            if (callback == null && act instanceof GalleryCallback) {
                callback = (GalleryCallback)act;
            }
            if (callback == null) {
                return false;
            }
            int index = params.optInt(PARAM_INDEX, 0);
            List<ImageInfo> images = new ArrayList<>();
            JSONArray array = null;
            // "images" holds URL strings, and only http ones are kept; "image_list", holding full
            // image objects, is read only when that yields nothing.
            array = params.optJSONArray(PARAM_IMAGES);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String image = array.getString(i);
                    if (DownloadUtils.isHttpUrl(image)) {
                        images.add(new ImageInfo(image, null));
                    }
                }
            }
            if (images.isEmpty()) {
                array = params.optJSONArray(PARAM_IMAGE_LIST);
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        ImageInfo info = ImageInfo.fromJson(array.getJSONObject(i), false);
                        if (info != null)
                            images.add(info);
                    }
                }
            }
            // An index outside the list falls back to the first image; example: index 5 with 3
            // images shows image 0.
            if (index < 0 || index >= images.size()) {
                index = 0;
            }
            
            if (!images.isEmpty()) {
                callback.showGallery(images, index);
                return true;
            }
        } catch (Exception e) {
            if (Logger.debug())
                Logger.d(TAG, "call gallery fail: "+ e);
        }
        return false;
    }

    /**
     * Opens the generic login screen when no platform is given, otherwise the authorize screen for
     * that platform. The callback id is kept so that sendLoginResult can answer when the activity
     * resumes.
     */
    private void login(String callbackId, JSONObject params) {
        Activity act = getActivity();
        if (act != null) {
            String platform = params.optString("platform");
            // "weibo" and "qq" are mapped to the platform names the authorize screen and
            // SessionManager use; other values pass through unchanged.
            if (!StringUtils.isEmpty(platform)) {
                if ("weibo".equals(platform)) {
                    platform = "sina_weibo";
                } else if ("qq".equals(platform)) {
                    platform = "qzone_sns";
                }
            }
            if (StringUtils.isEmpty(platform)){
                Intent intent = new Intent(act, LoginActivity.class);
                act.startActivity(intent);
            } else {
                Intent intent = new Intent(act, AuthorizeActivity.class);
                intent.putExtra("platform", platform);
                act.startActivity(intent);
            }
            if (!StringUtils.isEmpty(callbackId)) {
                mPendingLoginCallback = callbackId;
                mPendingPlatform = platform;
            }
        }
    }
    
    /**
     * Called from onActivityResume. With no platform, success means any bound platform or a bound
     * "mobile"; otherwise the requested platform must be bound. The pending state is cleared on
     * each call, so a login is reported at most once.
     */
    private void sendLoginResult() {
        if (!StringUtils.isEmpty(mPendingLoginCallback)) {
            boolean loginSuc = false;
            SessionManager sessionManager = SessionManager.getInstance();
            if (StringUtils.isEmpty(mPendingPlatform)) {
                loginSuc = sessionManager.hasBoundPlatform() || sessionManager.isPlatformBound("mobile");
            } else {
                loginSuc = sessionManager.isPlatformBound(mPendingPlatform);
            }
            try {
                JSONObject data = new JSONObject();
                data.put(PARAM_CODE, loginSuc ? 1 : 0);
                sendCallback(mPendingLoginCallback, data);
            } catch (Exception e) {
                //ignore
            }
        }
        mPendingLoginCallback = null;
        mPendingPlatform = null;
    }

    /**
     * onBeforeClose runs even when nothing will be finished; only an activity that is an
     * IBaseFragmentActivity, passes isBrowserActivity and has a valid view that is not already
     * finishing is finished.
     */
    private void closePage(JSONObject option) {
        onBeforeClose(option);
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx != null && ctx instanceof IBaseFragmentActivity && isBrowserActivity(ctx)) {
            IBaseFragmentActivity act = (IBaseFragmentActivity) ctx;
            if (act.isViewValid() && !act.isFinishing()) {
                act.finish();
            }
        }

    }

    /**
     * parse throws JSONException when platform or title is missing; that escapes through
     * dispatchCall to handleMsg, where it is swallowed and no reply is sent. A share without a
     * platform or url is skipped, while the page still receives code 1.
     */
    private void share(JSONObject option) throws JSONException {
        ShareParams params = new ShareParams();
        params.parse(option);
        if (!StringUtils.isEmpty(params.platform) && !StringUtils.isEmpty(params.url)) {
            prepareShare(params.platform, params);
        }
    }

    /**
     * Turns an open call into an in-app scheme URL and hands it to DownloadUtils.openUrl. The
     * "type" value becomes the part after the scheme and may not contain ':', so it cannot carry a
     * scheme of its own.
     */
    private void openPage(JSONObject option) {
        try {
            Context ctx = mContextRef != null ? mContextRef.get() : null;
            Activity act = ctx instanceof Activity ? (Activity) ctx : null;
            if (act == null || (act instanceof IBaseFragmentActivity && !((IBaseFragmentActivity) act).isViewValid())) {
                return;
            }
            String url = option.optString("type");
            if (StringUtils.isEmpty(url) || url.indexOf(':') >= 0) {
                return;
            }

            UrlBuilder uri = new UrlBuilder("sslocal://" + url);
            JSONObject params = option.optJSONObject("args");
            // Only Integer, Long, Double and String values become query parameters; booleans,
            // nulls and nested objects in "args" are skipped. Example:
            // {"type":"detail","args":{"id":5,"flag":true}} adds id as an int parameter and drops
            // flag.
            if (params != null && params.length() > 0) {
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = params.get(key);
                    if (value instanceof Integer) {
                        uri.addIntParam(key, (Integer) value);
                    } else if (value instanceof Long) {
                        uri.addLongParam(key, (Long) value);
                    } else if (value instanceof Double) {
                        uri.addDoubleParam(key, (Double) value);
                    } else if (value instanceof String) {
                        uri.addStringParam(key, (String) value);
                    }
                }
            }

            String schemeUrl = uri.build();
            if (Logger.debug()) {
                Logger.v(TAG, "js open: " + schemeUrl);
            }
            DownloadUtils.openUrl(act, schemeUrl);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * queue is Base64, without line wrapping, of a JSON array of message objects. Each entry with
     * both a type and a func name is posted to mHandler as MSG_JS_CALL; a malformed entry throws
     * and ends the loop, while entries already posted still run.
     */
    private void handleFetchQueue(String queue) {
        try {
            String content = new String(Base64.decode(queue, Base64.NO_WRAP));
            if (Logger.debug())
                Logger.d(TAG, content);
            JSONArray msgs = new JSONArray(content);
            for (int i = 0, N = msgs.length(); i < N; i++) {
                JSONObject data = msgs.getJSONObject(i);
                JsCallMessage msg = new JsCallMessage();
                msg.msgType = data.getString(PARAM_MESSAGE_TYPE);
                // A missing callback id stays null instead of becoming an empty string.
                msg.callbackId = data.optString(PARAM_CALLBACK_ID, null);
                msg.funcName = data.optString("func");
                msg.params = data.optJSONObject("params");
                msg.jssdkVersion = data.optInt("JSSDK");
                if (!StringUtils.isEmpty(msg.msgType) && !StringUtils.isEmpty(msg.funcName)) {
                    Message message = mHandler.obtainMessage(MSG_JS_CALL, msg);
                    mHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "failed to parse jsbridge msg queue" + (Logger.debug() ? " " + queue : ""));
        }
    }

    /**
     * Appends the decoded images to images and returns the index from the "index" query parameter.
     * "data" is URL-safe Base64 of deflate-compressed UTF-8 JSON, and a single inflate call fills
     * the shared buffer.
     */
    protected int parseImageList(Uri uri, List<ImageInfo> images) {
        if (images != null) {
            try {
                String dataParam = uri.getQueryParameter("data");
                if (!StringUtils.isEmpty(dataParam)) {
                    byte[] data = Base64.decode(dataParam, Base64.URL_SAFE);
                    Inflater dc = new Inflater();
                    dc.setInput(data);
                    String text = null;
                    synchronized (sInflateBuffer) {
                        int resultLength = dc.inflate(sInflateBuffer);
                        dc.end();
                        // Output of zero bytes, or output that fills the whole buffer and so may
                        // have been cut short, gives no images and index 0.
                        if (resultLength > 0 && resultLength < sInflateBuffer.length) {
                            text = new String(sInflateBuffer, 0, resultLength, "UTF-8");
                        } else {
                            return 0;
                        }
                    }
                    JSONArray array = new JSONArray(text);
                    for (int i = 0, n = array.length(); i < n; i++) {
                        images.add(ImageInfo.fromJson(array.getJSONObject(i), false));
                    }
                    String index = uri.getQueryParameter(PARAM_INDEX);
                    if (!StringUtils.isEmpty(index)) {
                        // A non-numeric index throws and is caught below, which returns 0 with the
                        // images already added.
                        return Integer.parseInt(index);
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, "view_image_list exception: " + e);
            }
        }
        return 0;
    }

    /**
     * Runs on the main thread through MSG_LOCAL_URI for hosts that isBridgeUri accepted; each host
     * is a separate action, and exceptions are logged and dropped.
     */
    public void handleLocalUri(Uri uri) {
        try {
            String host = uri.getHost();
            if ("log_event".equals(host)) {
                String category = uri.getQueryParameter("category");
                String tag = uri.getQueryParameter("tag");
                String label = uri.getQueryParameter("label");
                // value and ext_value default to 0 when missing or not a number, and extra is
                // dropped when it is not valid JSON.
                long value = 0;
                try {
                    value = Long.parseLong(uri.getQueryParameter("value"));
                } catch (Exception e) {
                    value = 0;
                }
                long extValue = 0;
                try {
                    extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
                } catch (Exception e) {
                    extValue = 0;
                }
                JSONObject extra = null;
                String ext = uri.getQueryParameter("extra");
                if (!StringUtils.isEmpty(ext)) {
                    try {
                        extra = new JSONObject(ext);
                    } catch (Exception e) {
                        extra = null;
                    }
                }
                AppLog2.onEvent(mContextRef.get(), category, tag, label, value, extValue, extra);
            } else if ("download_app".equals(host)) {
                // only a page on the app's own domains may start a download
                WebView page = getWebView();
                if (page == null || !isSafeDomain(page.getUrl())) {
                    return;
                }
                String appName = uri.getQueryParameter("app_name");
                String url = uri.getQueryParameter("download_url");
                // The event extra records the download URL and, when a WebView is set, the page
                // the request came from.
                JSONObject extra = new JSONObject();
                try {
                    JSONObject extJson = new JSONObject();
                    extJson.put("url", url);
                    if (mWebViewRef != null && mWebViewRef.get() != null) {
                        extJson.put("referer_url", mWebViewRef.get().getUrl());
                    }
                    extra.put("label", "jsbridge");
                    extra.put("ext_json", extJson);
                } catch (Exception e) {
                    // ignore json exception
                }
                DownloadUtils.downloadApp(url, appName, mContextRef.get(), true, extra);
            } else if ("disable_swipe".equals(host)) {
                Context ctx = mContextRef != null ? mContextRef.get() : null;
                // The swipe is turned off only when the context implements SwipeControl.
                if (ctx instanceof SwipeControl) {
                    ((SwipeControl) ctx).disableSwipe();
                }
            } else if ("view_image_list".equals(host)) {
                try {
                    GalleryCallback callback = null;
                    if (mGalleryRef != null) {
                        callback = mGalleryRef.get();
                    }
                    if (callback == null) {
                        Context ctx = mContextRef != null ? mContextRef.get() : null;
                        if (ctx instanceof GalleryCallback) {
                            callback = (GalleryCallback) ctx;
                        }
                    }
                    if (callback == null) {
                        return;
                    }
                    List<ImageInfo> images = new ArrayList<ImageInfo>();
                    int index = parseImageList(uri, images);
                    if (!images.isEmpty()) {
                        callback.showGallery(images, index);
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else if ("refresh_user_info".equals(host)) {
                // At most one user-info refresh per 3000 ms; example: requests at t, t+2000 and
                // t+3500 refresh at t and t+3500 only.
                long now = System.currentTimeMillis();
                long last = mLastRefreshTime;
                if (mContextRef != null && mContextRef.get() != null) {
                    if (now - last > 3000) {
                        mLastRefreshTime = now;
                        SessionManager.getInstance().refreshUserInfo(mContextRef.get());
                    }
                }
            } else if ("close_current_page".equals(host)) {
                closePage(null);
            } else if ("private".equals(host) || "dispatch_message".equals(host)) {
                // Both hosts belong to the message-queue protocol and are passed on as the full
                // URL string.
                handleBytedanceUrl(uri.toString());
            }
        } catch (Exception e) {
            Logger.w(TAG, "handleUri exception: " + e);
        }
    }

    /**
     * Handles two steps of the queue protocol: the dispatch_message URL makes native call the
     * page's fetch-queue function, and the page answers with a private/setresult URL that carries
     * the queue. Example: a setresult URL ending in SCENE_FETCHQUEUE&abc gives type
     * SCENE_FETCHQUEUE and data "abc".
     */
    public void handleBytedanceUrl(String url) {
        if (url != null && url.startsWith("bytedance://")) {
            try {
                // The match is exact, so a trailing query or a missing final slash does not start
                // a fetch.
                if (url.equals("bytedance://dispatch_message/")) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        String func = getJsObjectName() + "." + getFetchQueueCall();
                        WebViewUtils.loadJs(webView, func);
                    }
                } else if (url.startsWith("bytedance://private/setresult/")) {
                    String scheme = "bytedance://private/setresult/";
                    int index1, index2;
                    index1 = scheme.length();
                    // The type runs from the end of the prefix to the first '&', and the data is
                    // everything after it; without an '&' nothing happens.
                    index2 = url.indexOf('&', index1);
                    if (index2 > 0) {
                        String msgType = url.substring(index1, index2);
                        String msgData = url.substring(index2 + 1);
                        if (msgType.equals(MSG_TYPE_SCENE_FETCHQUEUE) && msgData.length() > 0) {
                            handleFetchQueue(msgData);
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Only URLs in the bridge scheme are passed on; reportLocalEvent then filters them by host.
     */
    public void handleUrl(String url) {
        if (url != null && url.startsWith("bytedance://")) {
            reportLocalEvent(url);
        }
    }

    /**
     * These methods are called to report web-local events. The param is a
     * string in format of schema `bytedance://'
     */
    @JavascriptInterface
    public boolean reportLocalEvent(String uri) {
        // Can be called by the page off the main thread, so it only validates and posts
        // MSG_LOCAL_URI; the return value tells the caller whether the URI was taken.
        Logger.d(TAG, "reportLocalEvent: " + uri);
        if (mAppData != null && !StringUtils.isEmpty(uri)) {
            try {
                Uri u = Uri.parse(uri);
                if (isBridgeUri(u)) {
                    Message msg = mHandler.obtainMessage(MSG_LOCAL_URI);
                    msg.obj = u;
                    mHandler.sendMessage(msg);
                    return true;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Accepts only the bridge scheme with a host listed in sLocalEvents; a subclass can add hosts
     * to that map.
     */
    public boolean isBridgeUri(Uri uri) {
        try {
            if (uri == null || !"bytedance".equals(uri.getScheme())) {
                return false;
            }
            String host = uri.getHost();
            return sLocalEvents.containsKey(host) ? true : false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Main-thread dispatcher for the three message kinds; exceptions from local URIs and JS calls
     * are swallowed, so one bad request does not stop later ones.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
        case MSG_LOCAL_URI: {
            try {
                Uri uri = msg.obj instanceof Uri ? (Uri) msg.obj : null;
                if (uri == null) {
                    return;
                }
                handleLocalUri(uri);
            } catch (Exception e) {
                // ignore
            }
            break;
        }
        case MSG_JS_CALL: {
            if (msg.obj instanceof JsCallMessage) {
                try {
                    JsCallMessage callMsg = (JsCallMessage) msg.obj;
                    handleJsCall(callMsg);
                } catch (Exception e) {
                    // ignore
                }
            }
            break;
        }
        // Arrives twice for each share with an image, once from ShareImageTask and once from the
        // delayed timeout. The progress dialog is dismissed on each arrival, but only the first
        // one with the current sequence shares.
        case MSG_IMAGE_READY: {
            if (msg.obj instanceof ShareParams) {
                ShareParams params = (ShareParams) msg.obj;
                ProgressDialog dlg = null;
                if (params.progressDialogRef != null) {
                    dlg = params.progressDialogRef.get();
                }
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                Activity act = getActivity();
                IBaseFragmentActivity appAct = null;
                if (act instanceof IBaseFragmentActivity) {
                    appAct = (IBaseFragmentActivity) act;
                }
                // Raising the counter here makes the later arrival for the same share fail the
                // sequence test; a newer share also raises it, so an older pending share is
                // dropped.
                if (appAct != null && appAct.isViewValid() && params.sequence == mShareSequence) {
                    mShareSequence++;
                    doShare(params);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    public void onActivityResume() {
        sendLoginResult();
    }

    public void onActivityPause() {
    }

    /**
     * The bridge leaves sListeners only through this call; download listeners are released
     * separately by releaseDownloadTasks.
     */
    public void onActivityDestroy() {
        sListeners.remove(this);
    }

    /**
     * Runs an authorized function and fills result. Returns true when result is complete and
     * should be sent now; returns false for login and close and for names not handled here, so
     * those get no immediate reply. Subclasses can override it to handle more names.
     */
    protected boolean dispatchCall(JsCallMessage msg, JSONObject result) throws JSONException {
        String funcName = msg.funcName;
        boolean resolved = false;
        JSONObject params = msg.params;

        if (MSG_FUNC_IS_APP_INSTALLED.equals(funcName)) {
            resolved = checkAppInstalled(params, result);
        } else if (MSG_FUNC_LOGIN.equals(funcName)) {
            login(msg.callbackId, params);
        } else if (MSG_FUNC_SHARE.equals(funcName)) {
            Activity act = getActivity();
            IBaseFragmentActivity appAct = null;
            if (act instanceof IBaseFragmentActivity) {
                appAct = (IBaseFragmentActivity) act;
            }
            // The share reply reports only whether the activity could show a share; the share
            // itself may happen later, after the image step.
            if (appAct != null && appAct.isViewValid()) {
                result.put("code", 1);
                share(params);
                resolved = true;
            } else {
                result.put("code", 0);
                resolved = true;
            }
        } else if (MSG_FUNC_OPEN.equals(funcName)) {
            openPage(msg.params);
            result.put("code", 1);
            resolved = true;
        } else if (MSG_FUNC_GALLERY.equals(funcName)) {
            if (openGallery(params, result)) {
                result.put("code", 1);
                resolved = true;
            } else {
                result.put("code", 0);
                resolved = true;
            }
        } else if (MSG_FUNC_CLOSE.equals(funcName)) {
            closePage(params);
        } else if (MSG_FUNC_COPY_TO_CLIPBOARD.equals(funcName)) {
            // Succeeds only with an activity and non-empty text; the clip label is empty.
            String content = params != null ? params.optString(PARAM_CONTENT) : null;
            boolean success = false;
            Activity act = getActivity();
            if (act != null && !StringUtils.isEmpty(content)) {
                ClipboardUtils.copyText(act, "", content);
                success = true;
            }
            result.put("code", success ? 1 : 0);
            resolved = true;
        } else if (MSG_FUNC_OPEN_THIRD_APP.equals(funcName)) {
            if (openThirdApp(params)) {
                result.put("code", 1);
                resolved = true;
            } else {
                result.put("code", 0);
                resolved = true;
            }
        } else if (MSG_FUNC_AD_INFO.equals(funcName)) {
            // Values set earlier through setAdInfo; before that, the id is 0 and the extra is
            // null.
            result.put(PARAM_CID, mAdId);
            result.put(PARAM_LOG_EXTRA, mAdLogExtra);
            resolved = true;
        }
        return resolved;
    }

    /**
     * Returns true in every case, so a reply is always sent. installed is -1 when nothing could be
     * checked, 1 when the package is installed or open_url resolves to an activity, and 0
     * otherwise. Example: a missing package with a resolvable open_url gives 1.
     */
    private boolean checkAppInstalled(JSONObject params, JSONObject result) throws JSONException {
        int res = -1;
        if (params == null) {
            result.put("installed", -1);
            return true;
        }

        String pkgName = params.optString(PARAM_PKG_NAME);
        String url = params.optString(PARAM_OPEN_URL);
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx != null) {
            if (!StringUtils.isEmpty(pkgName)) {
                res = TaskIntentUtils.isInstalledApp(ctx, pkgName) ? 1 : 0;
            }
            if (res != 1 && !StringUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                res = TaskIntentUtils.isIntentAvailable(ctx, intent) ? 1 : 0;
            }
        }
        result.put("installed", res);
        return true;
    }

    /**
     * Prefers an explicit component built from pkg_name and pkg_class when it resolves, then the
     * package's launch intent. Asking for this app itself without a usable component counts as
     * success without launching anything.
     */
    private boolean openThirdApp(JSONObject params) {
        boolean res = false;
        final String pkgName = params != null ? params.optString(PARAM_PKG_NAME) : null;
        final String pkgClass = params != null ? params.optString(PARAM_PKG_CLASS) : null;
        final Context ctx = getActivity();
        if (ctx != null) {
            if (!StringUtils.isEmpty(pkgName)) {
                final boolean hostApp = pkgName.equals(ctx.getPackageName());
                Intent intent = null;
                if (!StringUtils.isEmpty(pkgClass)) {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(pkgName, pkgClass));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!TaskIntentUtils.isIntentAvailable(ctx, intent)) {
                        intent = null;
                    }
                }
                if (intent == null && hostApp) {
                    return true;
                }
                if (intent == null) {
                    intent = TaskIntentUtils.getLaunchIntent(ctx, pkgName);
                }
                if (intent != null) {
                    try {
                        ctx.startActivity(intent);
                        res = true;
                    } catch (Exception e) {
                        // ignore
                    }

                }
            }
        }
        return res;
    }

    /**
     * Registers a progress listener so a download's progress reaches the page; needs an activity,
     * an id and non-empty meta. The map is recreated here because releaseDownloadTasks sets it to
     * null.
     */
    public void startDownload(Long id, String meta) {
        if (mDownloadTasks == null) {
            mDownloadTasks = new HashMap<Long, JsBridge.DownloadProgressListener>();
        }
        if (getActivity() != null && id != null && !StringUtils.isEmpty(meta)) {
            DownloadProgressListener listener = new DownloadProgressListener();
            DownloadManager.getInstance(getActivity()).registerListener(id, listener, meta, 4, null);
            mDownloadTasks.put(id, listener);
        }
    }

    /**
     * The game callbacks call global page functions through a javascript: URL, with the object
     * name and the percent quoted as strings; start and progress send nothing for an empty object
     * name.
     */
    public void notifyGameStart(String jsObject) {
        WebView webView = getWebView();
        if (webView != null && !StringUtils.isEmpty(jsObject)) {
            webView.loadUrl("javascript:onGameStart('" + jsObject + "')");
        }
    }

    public void notifyGameProgress(String jsObject, int percent) {
        WebView webView = getWebView();
        if (webView != null && !StringUtils.isEmpty(jsObject)) {
            webView.loadUrl("javascript:onGameProgress('" + jsObject + "','" + percent + "')");
        }
    }

    public void notifyGameComplete(String jsObject) {
        WebView webView = getWebView();
        if (webView != null) {
            webView.loadUrl("javascript:onGameComplete('" + jsObject + "')");
        }
    }

    /**
     * Unregisters every tracked listener and drops the map; does nothing without an activity, or
     * when the map is null or empty.
     */
    public void releaseDownloadTasks() {
        if (mDownloadTasks != null && getActivity() != null && mDownloadTasks.size() > 0) {
            DownloadManager manager = DownloadManager.getInstance(getActivity());
            Iterator<Map.Entry<Long, DownloadProgressListener>> iter = mDownloadTasks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, DownloadProgressListener> entry = iter.next();
                if (entry != null) {
                    Long key = entry.getKey();
                    manager.unregisterListener(key, entry.getValue());
                }
            }
            mDownloadTasks.clear();
            mDownloadTasks = null;
        }
    }

    /**
     * A geolocation dialog still showing is dismissed before a new one opens. The new dialog
     * cannot be cancelled, so the user must pick a button, and GeoPermissionListener answers
     * callback for origin.
     */
    public void showGeoPermissionDialog(String origin, final GeolocationPermissions.Callback callback) {
        if (StringUtils.isEmpty(origin) || callback == null) {
            return;
        }
        Activity act = getActivity();
        if (act != null) {
            AlertDialogBuilder dlg = null;
            if (mDialogRef != null) {
                dlg = mDialogRef.get();
            }
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
            AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(act);
            builder.setTitle(R.string.geo_dlg_title);
            builder.setMessage(act.getString(R.string.geo_dlg_message, origin));
            GeoPermissionListener listener = new GeoPermissionListener(this, callback, origin);
            builder.setNegativeButton(R.string.geo_dlg_disallow, listener);
            builder.setPositiveButton(R.string.geo_dlg_allow, listener);
            builder.setCancelable(false);
            dlg = builder.show();
            // Held weakly so that dismissGeoDialog can close it without keeping it alive.
            mDialogRef = new WeakReference<AlertDialogBuilder>(dlg);
        }
    }

    public void dismissGeoDialog() {
        AlertDialogBuilder dlg = null;
        if (mDialogRef != null) {
            dlg = mDialogRef.get();
        }
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    public void setAdInfo(long id, String extra) {
        mAdId = id;
        mAdLogExtra = extra;
    }
    
    /**
     * Until this is called, getWebView returns null, so replies, events and game callbacks are not
     * sent.
     */
    public void setWebView(WebView webView) {
        mWebViewRef = new WeakReference<WebView>(webView);
    }

    /**
     * Passing null clears the callback, after which galleries fall back to the activity if it
     * implements GalleryCallback.
     */
    public void setGalleryCallback(GalleryCallback callback) {
        mGalleryRef = null;
        if (callback != null) {
            mGalleryRef = new WeakReference<GalleryCallback>(callback);
        }
    }

    protected WebView getWebView() {
        return mWebViewRef != null ? mWebViewRef.get() : null;
    }

    /**
     * True only when a config host is stored and the URL's host matches it exactly; parse errors
     * count as no match.
     */
    private boolean isConfigHost(String url) {
        try {
            return mJsConfigHost != null && mJsConfigHost.equals(Uri.parse(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when result holds the final answer. code 0: no client id, no manager, no page
     * URL, or no cached config while offline; code 1: trusted host or cached config. Returns false
     * with no answer for a non-http page, and also after queuing a load for the current host and
     * client id.
     */
    private boolean resolveConfig(String callbackId, JSONObject options, JSONObject result) throws JSONException {
        String clientID = null;
        if (options != null) {
            // "client_id" wins over "clientID" when both are present.
            if (options.has("client_id")) {
                clientID = options.optString("client_id");
            } else {
                clientID = options.optString("clientID");
            }
        }

        if (StringUtils.isEmpty(clientID) || mJsConfigManager == null) {
            result.put("code", 0);
            return true;
        }

        WebView webView = getWebView();
        String currentUrl = null;
        if (webView != null) {
            currentUrl = webView.getUrl();
        }
        if (StringUtils.isEmpty(currentUrl) || webView == null) {
            result.put("code", 0);
            return true;
        }

        String key = null;
        try {
            key = Uri.parse(currentUrl).getHost();
        } catch (Exception e) {
            // ignore
        }
        // Trusted hosts get code 1 without fetching a config, since isSafeDomain already grants
        // them every call.
        if (isSafeDomain(currentUrl)) {
            result.put("code", 1);
            return true;
        }
        else if(!DownloadUtils.isHttpUrl(currentUrl)){
            return false;
        }
        // A cached config is adopted at once; with no cached config and a network, the request
        // stays pending until notifyJsConfigLoaded brings the matching key.
        JsConfig config = mJsConfigManager.getConfig(key, clientID);
        if (config == null && !NetworkUtils.isNetworkAvailable(getActivity())) {
            result.put("code", 0);
            return true;
        }

        if (config != null) {
            mJsConfig = config;
            mJsConfigHost = key;
            result.put("code", 1);
            return true;
        }

        mPendingConfigKey = JsConfig.create(key, clientID);
        mPendingCallbackId = callbackId;
        return false;
    }

    /**
     * Returns false only without a context or for an unsupported platform; when the target app is
     * missing, a toast is shown and true is returned. Without an image the share runs at once;
     * with one it waits for ShareImageTask or the timeout, whichever comes first.
     */
    protected boolean prepareShare(String platform, ShareParams params){
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx == null) {
            return false;
        }
        if (!SHARE_PLATFORM_WEIXIN.equals(platform) && !SHARE_PLATFORM_WEIXIN_TIMELINE.equals(platform)) {
            if (!SHARE_PLATFORM_QQ_ZONE.equals(platform) && !"qzone".equals(platform) && !SHARE_PLATFORM_QQ_FRIEND.equals(platform)) {
                return false;
            }
            if (!QQShareHelper.isQQInstalled(ctx)) {
                ToastUtils.showToast(ctx, R.drawable.close_popup_textpage, R.string.toast_qq_not_install);
                return true;
            }
        } else if (!initWxApi()) {
            ToastUtils.showToast(ctx, R.drawable.close_popup_textpage, R.string.toast_weixin_not_install);
            return true;
        }

        if (StringUtils.isEmpty(params.image)) {
            doShare(params);
            return true;
        }

        // The share goes on once the image is prepared or the timeout message arrives.
        mShareSequence++;
        // The tag links both messages for this share to the current counter value; handleMsg
        // compares them.
        params.sequence = mShareSequence;

        ProgressDialog dlg = new ProgressDialog(ctx);
        dlg.setMessage(ctx.getString(R.string.tip_prepare_image_for_share));
        dlg.setCancelable(true);
        dlg.show();
        params.progressDialogRef = new WeakReference<ProgressDialog>(dlg);

        Message msg = mHandler.obtainMessage(MSG_IMAGE_READY, params);
        // Timeout path: if the image is not ready within 3500 ms, the share goes ahead with
        // whatever data params holds by then.
        mHandler.sendMessageDelayed(msg, PREP_IMAGE_SHARE_DELAY_MILLISECONDS);

        // The task gets the application context, so the background work does not hold on to the
        // activity.
        ShareImageTask task = new ShareImageTask(ctx.getApplicationContext(), mHandler, params);
        task.execute();
        return true;
    }


    /**
     * Returns true once the WX API is registered. One registration attempt is made per bridge, and
     * later calls after a failure return false at once. A failure is logged with the app's
     * signature hash, or a fixed marker when the hash is unavailable.
     */
    boolean initWxApi() {
        if (mWxApi != null) {
            return true;
        }

        if (mWxInitAttempted) {
            return false;
        }

        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx == null) {
            return false;
        }

        mWxInitAttempted = true;
        String appId = mAppData.getWxAppId();
        if (!StringUtils.isEmpty(appId)) {
            long startTime = System.currentTimeMillis();
            mWxApi = WXAPIFactory.createWXAPI(ctx, appId, true);
            if (!mWxApi.registerApp(appId)) {
                mWxApi = null;
            }
            long endTime = System.currentTimeMillis();
            Logger.d(TAG, "init Wx: " + (endTime - startTime));
        }

        boolean installed = mWxApi != null;
        if (!installed) {
            String signature = AppLog.getSignatureHash(ctx);
            if (signature == null) {
                signature = "failed_to_get_signature_hash";
            } else {
                signature ="signature_hash " + signature;
            }
            AppLog2.onSimpleEvent(ctx, "weixin_share", signature, 0, System.currentTimeMillis());
        }
        return installed;
    }

    /**
     * Shares a web page link; timeline selects the moments scene, otherwise a chat. The
     * transaction id is the current time in milliseconds.
     */
    private void shareToWeixin(boolean timeline, String title, String desc, String url, byte[] thumbData) {
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx == null) {
            return;
        }

        if (!initWxApi()) {
            ToastUtils.showToast(ctx, R.drawable.close_popup_textpage, R.string.toast_weixin_not_install);
            return;
        }

        int scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpageObject;
        msg.title = title;
        msg.description = desc;
        if (thumbData != null) {
            msg.thumbData = thumbData;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = scene;
        req.message = msg;
        mWxApi.sendReq(req);
    }

    /**
     * Needs an Activity context. The summary is the app name followed by QQShareHelper's suffix,
     * and image or localPath carries the picture when ShareImageTask produced one.
     */
    private void shareToQq(boolean qzone, String title, String desc, String image, String localPath, String url) {
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        if (ctx != null) {
            Activity act = ctx instanceof Activity ? (Activity) ctx : null;
            if (act != null) {
                if (!QQShareHelper.isQQInstalled(act)) {
                    ToastUtils.showToast(act, R.drawable.close_popup_textpage, R.string.toast_qq_not_install);
                } else {
                    String appName = act.getString(R.string.app_name);
                    String summary = appName + QQShareHelper.getSummarySuffix();
                    if (qzone) {
                        QQShareHelper.shareToQzone(act, url, title, desc, image, localPath, appName, summary);
                    } else {
                        QQShareHelper.shareToQQ(act, url, title, desc, image, localPath, appName, summary);
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses; null makes putAppInfo use the app context's name.
     */
    protected String getAppName() {
        return null;
    }

    /**
     * Hook run by closePage before the activity may be finished, both for the close call and for
     * the close_current_page URL, where params is null.
     */
    protected void onBeforeClose(JSONObject params) {
    }

    /**
     * Null when the context is gone or is not an Activity, which stops launching, galleries and
     * download tracking.
     */
    protected Activity getActivity() {
        Context ctx = mContextRef != null ? mContextRef.get() : null;
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    /**
     * Hook that limits which activities closePage may finish.
     */
    protected boolean isBrowserActivity(Context ctx) {
        return ctx instanceof BrowserActivity;
    }

    /**
     * Hooks that fill the named method lists; subclasses extend them, and getMethodList calls each
     * at most once per bridge because the results are cached.
     */
    protected void addLegacyMethods(List<String> list) {
        list.add(MSG_FUNC_IS_APP_INSTALLED);
        list.add(MSG_FUNC_APP_INFO);
        list.add(MSG_FUNC_LOGIN);
        list.add(MSG_FUNC_SHARE);
        list.add(MSG_FUNC_OPEN);
        list.add(MSG_FUNC_CLOSE);
        list.add(MSG_FUNC_GALLERY);
    }
    
    protected void addPublicMethods(List<String> list) {
        list.add(MSG_FUNC_CONFIG);
        list.add(MSG_FUNC_APP_INFO);
        list.add(MSG_FUNC_LOGIN);
        list.add(MSG_FUNC_CLOSE);
        list.add(MSG_FUNC_GALLERY);
        list.add(MSG_FUNC_GALLERY_TOGGLE_BARS);
        list.add(MSG_FUNC_SLIDE_SHOW);
        list.add(MSG_FUNC_RELATED_SHOW);
        list.add(MSG_FUNC_TOAST);
        list.add(MSG_FUNC_SLIDE_DOWNLOAD);
        list.add(MSG_FUNC_REQUEST_CHANGE_ORIENTATION);
        list.add(MSG_FUNC_AD_INFO);

    }
    
    protected void addProtectedMethods(List<String> list) {
        list.add(MSG_FUNC_IS_APP_INSTALLED);
        list.add(MSG_FUNC_SHARE);
        list.add(MSG_FUNC_OPEN);
        list.add(MSG_FUNC_OPEN_THIRD_APP);
        list.add(MSG_FUNC_COPY_TO_CLIPBOARD);
    }

    /**
     * Builds a list the first time its name is asked for and caches it; an unknown name gets a new
     * empty list each time, which is not cached.
     */
    protected List<String> getMethodList(String listName) {
        List<String> list = mMethodCache.get(listName);
        if (list == null) {
            list = new ArrayList<String>();
            boolean isList = true;
            if (LIST_PUBLIC.equals(listName)) {
                addPublicMethods(list);
            } else if (LIST_PROTECTED.equals(listName)) {
                addProtectedMethods(list);
            } else if (LIST_LEGACY.equals(listName)) {
                addLegacyMethods(list);
            } else {
                isList = false;
            }
            if (isList) {
                mMethodCache.put(listName, list);
            }
        }
        return list;
    }

    /**
     * True for http URLs whose host is one of a fixed set of domains or any subdomain of them, or
     * one exact host. Such hosts skip the method lists and receive device and user ids.
     */
    public boolean isSafeDomain(String url) {
        if (DownloadUtils.isHttpUrl(url)) {
            String host = null;
            try {
                host = Uri.parse(url).getHost();
                if (host == null) {
                    return false;
                }
                // Requiring the dot before the suffix means only real subdomains match, not a
                // longer name that merely ends in the same letters.
                if (host.equals("alpha.example") || host.endsWith(".alpha.example"))
                    return true;

                if (host.equals("bravo.example") || host.endsWith(".bravo.example"))
                    return true;

                if (host.equals("charlie.example") || host.endsWith(".charlie.example"))
                    return true;
                if (host.equals("delta.example") || host.endsWith(".delta.example"))
                    return true;
                if (host.equals("echo.example") || host.endsWith(".echo.example"))
                    return true;
                if (host.equals("foxtrot.example") || host.endsWith(".foxtrot.example"))
                    return true;
                // This entry matches only the exact host, not its subdomains.
                if (host.equals("panel.golf.example"))
                    return true;

            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The page's share request plus state added on the way: sequence links it to the handler
     * messages, progressDialogRef to the wait dialog, and thumbData and localImagePath hold
     * ShareImageTask's output.
     */
    public static class ShareParams {
        public int sequence;
        public String desc;
        public String image;
        public String platform;
        public String title;
        public String url;
        public WeakReference<ProgressDialog> progressDialogRef;
        public byte[] thumbData;
        public String localImagePath;

        /**
         * platform and title are required and throw JSONException when missing; desc, image and
         * url default to empty strings. A null option leaves the fields null.
         */
        public void parse(JSONObject option) throws JSONException {
            if (option == null) {
                return;
            }
            platform = option.getString("platform");
            title = option.getString("title");
            desc = option.optString(PARAM_DESC);
            image = option.optString(PARAM_IMAGE);
            url = option.optString(PARAM_URL);
        }
    }

    private static final String MSG_TYPE_CALL = "call";

    /**
     * Message kinds on mHandler, together with MSG_IMAGE_READY below.
     */
    private static final int MSG_JS_CALL = 11;

    private static final int MSG_LOCAL_URI = 10;

    private static final String PARAM_DESC = "desc";

    private static final String PARAM_PKG_NAME = "pkg_name";
    private static final String PARAM_PKG_CLASS = "pkg_class";

    private static final String PARAM_URL = "url";

    private static final String PARAM_CODE = "code";

    /**
     * Keys of the JSON envelope exchanged with the page's script.
     */
    private static final String PARAM_MESSAGE_TYPE = "__msg_type";

    private static final String PARAM_CALLBACK_ID = "__callback_id";

    private static final String PARAM_DATA = "__params";

    private static final String PARAM_EVENT_ID = "__event_id";

    private static final String PARAM_IMAGES = "images";

    private static final String PARAM_IMAGE_LIST = "image_list";

    private static final String PARAM_INDEX = "index";

    private static final String PARAM_OPEN_URL = "open_url";

    private static final String MSG_TYPE_CALLBACK = "callback";

    private static final String MSG_FUNC_GALLERY = "gallery";

    private static final String MSG_FUNC_GALLERY_TOGGLE_BARS = "toggleGalleryBars";
    private static final String MSG_FUNC_SLIDE_SHOW = "slideShow";
    private static final String MSG_FUNC_RELATED_SHOW = "relatedShow";

    private static final String MSG_FUNC_IS_APP_INSTALLED = "isAppInstalled";

    private static final String MSG_FUNC_APP_INFO = "appInfo";

    private static final String MSG_FUNC_LOGIN = "login";

    private static final String MSG_FUNC_CLOSE = "close";

    private static final String MSG_FUNC_SHARE = "share";

    private static final String MSG_FUNC_OPEN = "open";

    private static final String PARAM_IMAGE = "image";

    private static final String PARAM_CONTENT = "content";

    private static final String MSG_FUNC_OPEN_THIRD_APP = "openThirdApp";
    private static final String MSG_FUNC_COPY_TO_CLIPBOARD = "copyToClipboard";

    private static final String PARAM_CID = "cid";
    private static final String PARAM_LOG_EXTRA  = "log_extra";

    private static final String MSG_FUNC_CONFIG = "config";

    private static final String MSG_FUNC_TOAST = "toast";
    private static final String MSG_FUNC_SLIDE_DOWNLOAD = "slideDownload";
    private static final String MSG_FUNC_REQUEST_CHANGE_ORIENTATION = "requestChangeOrientation";

    private static final String MSG_FUNC_AD_INFO = "adInfo";

    /**
     * Platform names accepted by prepareShare and doShare; "qzone" is also accepted as an alias
     * for the QQ zone.
     */
    private static final String SHARE_PLATFORM_WEIXIN = "weixin";

    private static final String SHARE_PLATFORM_WEIXIN_TIMELINE = "weixin_moments";

    private static final String SHARE_PLATFORM_QQ_ZONE = "qzone_sns";

    private static final String SHARE_PLATFORM_QQ_FRIEND = "qq";

    private static final int MSG_IMAGE_READY = 12;

    /**
     * Longest wait, in milliseconds, for the share image before sharing without it.
     */
    private static final long PREP_IMAGE_SHARE_DELAY_MILLISECONDS = 3500;

    /**
     * Keys for getMethodList and mMethodCache.
     */
    private static final String LIST_PUBLIC = "public";

    private static final String LIST_PROTECTED = "protected";

    private static final String LIST_LEGACY = "legacy";

    /**
     * Type tag a setresult URL must carry for its data to be read as the message queue.
     */
    private static final String MSG_TYPE_SCENE_FETCHQUEUE = "SCENE_FETCHQUEUE";

    private static final String MSG_TYPE_EVENT = "event";

    /**
     * Hosts that isBridgeUri accepts, where only the keys matter; it is read from
     * reportLocalEvent, which may run off the main thread.
     */
    protected static Map<String, Boolean> sLocalEvents = new ConcurrentHashMap<>();
    static {
        sLocalEvents.put("log_event", Boolean.TRUE);
        sLocalEvents.put("download_app", Boolean.TRUE);
        sLocalEvents.put("disable_swipe", Boolean.TRUE);
        sLocalEvents.put("view_image_list", Boolean.TRUE);
        sLocalEvents.put("refresh_user_info", Boolean.TRUE);
        sLocalEvents.put("close_current_page", Boolean.TRUE);
        sLocalEvents.put("private", Boolean.TRUE);
        sLocalEvents.put("dispatch_message", Boolean.TRUE);
    }

    /**
     * Together with getJsCallbackName, this forms the javascript: URL prefix used by sendToJs;
     * subclasses may return other names.
     */
    protected String getJsObjectName() {
        return "javascript:ToutiaoJSBridge";
    }

    protected String getJsCallbackName() {
        return "_handleMessageFromToutiao";
    }

    /**
     * Appended to the object name by handleBytedanceUrl to ask the page for its queue.
     */
    protected String getFetchQueueCall() {
        return "_fetchQueue()";
    }
}
