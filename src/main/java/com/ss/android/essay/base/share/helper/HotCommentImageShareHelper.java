/*
 * Acts as the listener of a ShareDialog: show sets itself on the dialog, and onShare logs the pick
 * as a share_godcomment event with the group and comment ids. It then sends the link through the
 * system chooser or, for WeChat, downloads the image on a worker thread and posts the send back to
 * the main thread.
 */
package com.ss.android.essay.base.share.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.share.base.ui.ShareDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * Shares the image made of a hot comment: to WeChat (friends or moments) as an image, downloaded
 * first; to other apps as its link.
 */
public class HotCommentImageShareHelper implements ShareDialog.ShareListener {
    /**
     * 10 MiB, that is 10,485,760 bytes, given as download's first argument.
     */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    private final Activity activity;
    private final String imageUrl;
    private final long groupId;
    private final long commentId;

    public HotCommentImageShareHelper(Activity activity, String imageUrl, long groupId, long commentId) {
        this.activity = activity;
        this.imageUrl = imageUrl;
        this.groupId = groupId;
        this.commentId = commentId;
    }

    /** Shows the dialog with this helper as its listener; nothing to share without an image. */
    public void show(ShareDialog dialog) {
        // An empty or null url leaves the dialog unshown and without this listener.
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        dialog.setShareListener(this);
        dialog.show();
    }

    @Override
    public void onShare(int target) {
        if (target == ShareDialog.TARGET_SYSTEM) {
            AppLog2.onSimpleEvent(activity, "share_godcomment", "share_system", groupId, commentId);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Only the url travels to other apps, as plain text, not the image file.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, imageUrl);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_hot_comment)));
            return;
        }
        // Every other code is taken as WeChat; only the moments code picks the timeline scene, so
        // TARGET_WEIXIN goes to a chat.
        boolean timeline = target == ShareDialog.TARGET_WEIXIN_TIMELINE;
        AppLog2.onSimpleEvent(activity, "share_godcomment", timeline ? "share_weixin_moments" : "share_weixin",
                groupId, commentId);
        String appId = AppData.getInstance().getWxAppId();
        // Without a configured app id no API is made, and that case shows the same not-installed
        // toast as a missing WeChat app.
        final IWXAPI api = StringUtils.isEmpty(appId) ? null : WXAPIFactory.createWXAPI(activity, appId, true);
        if (api == null || !api.isWXAppInstalled()) {
            ToastUtils.showToast(activity, R.string.toast_weixin_not_install);
            return;
        }
        shareToWeixin(api, timeline);
    }

    /** Downloads the image into the cache, then hands its file to WeChat. */
    private void shareToWeixin(final IWXAPI api, final boolean timeline) {
        final File dir = new File(activity.getCacheDir(), "share");
        // The file name is fixed per group and comment, so group 12 and comment 34 always use
        // godcomment_12_34.png in the cache's share folder, and a later share of the same comment
        // uses the same path.
        final String name = "godcomment_" + groupId + "_" + commentId + ".png";
        // Made here so the worker can hand the toast and the WeChat send back to the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread("HotCommentImageShare") {
            @Override
            public void run() {
                boolean ok;
                try {
                    // A false return and a thrown exception both end as a failed download.
                    ok = NetworkUtils.download(MAX_IMAGE_BYTES, imageUrl, dir.getAbsolutePath(), name, null);
                } catch (Exception e) {
                    Logger.w("HotCommentImageShare", "image download failed: " + e);
                    ok = false;
                }
                // Copied to a final local because the posted Runnable can only capture effectively
                // final values.
                final boolean downloaded = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!downloaded) {
                            ToastUtils.showToast(activity, R.string.image_share_fail);
                            return;
                        }
                        WXImageObject image = new WXImageObject();
                        image.setImagePath(new File(dir, name).getAbsolutePath());
                        WXMediaMessage message = new WXMediaMessage();
                        message.mediaObject = image;
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in ms gives each request its own transaction string.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        req.message = message;
                        api.sendReq(req);
                    }
                });
            }
        }.start();
    }
}
