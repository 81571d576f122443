/*
 * Screen that has HotCommentImageGenerateThread build a share image for a group and then lets the
 * user save or share it. initContent reads the ids, finishing at once without a nonzero group id,
 * and registers the WeChat API when an app id exists. It then wires the views and starts
 * generation. The thread reports through handler to handleMsg. MSG_IMAGE_READY carries the URL in
 * obj and the size in arg1/arg2, and the image is then loaded with Fresco; any other message shows
 * the retry state. The generated flag records whether a result arrived and decides what
 * onBackPressed logs.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.download.ImageSaveHelper;
import com.ss.android.essay.base.feed.task.HotCommentImageGenerateThread;
import com.ss.android.essay.base.share.base.ui.ShareDialog;
import com.ss.android.essay.base.share.helper.HotCommentImageShareHelper;
import com.ss.android.essay.base.widget.LoadingView;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.activity.BaseActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class ShareHotCommentActivity extends BaseActivity implements
        MessageHandler.LoadMoreListener {

    /**
     * Set only by a successful result. Save does nothing while it is empty.
     */
    private String imageUrl;
    View opBar;
    View retryButton;
    private LoadingView loadingView;
    View scrollView;
    private SimpleDraweeView fullImage;
    private View shareButton;
    private View saveButton;
    private IWXAPI wxApi;
    private ShareDialog shareDialog;

    private long commentId;
    private long groupId;
    private boolean generated;
    /**
     * Delivers generation results to handleMsg.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * The millisecond-timestamp file name gives saves made at different moments different names.
     */
    final void saveImage() {
        if (!StringUtils.isEmpty(this.imageUrl)) {
            ImageSaveHelper loader = new ImageSaveHelper(this);
            loader.save(new ImageInfo(this.imageUrl, ""), System.currentTimeMillis() + ".jpg");
        }

    }

    /**
     * The dialog is created once and reused. Its listener is cleared, and each call builds a fresh
     * helper with the current URL and ids.
     */
    final void showShareDialog() {
        if (this.shareDialog == null) {
            this.shareDialog = new ShareDialog(this, R.style.more_action_dialog);
        }
        shareDialog.setShareListener(null);
        HotCommentImageShareHelper share = new HotCommentImageShareHelper(this,
                this.imageUrl, this.groupId, this.commentId);

        share.show(this.shareDialog);
    }

    /**
     * Shows the night- or day-mode generating animation and hides the op bar and retry button.
     * Every call starts a new generation thread.
     */
    final void generateImage() {
        if (this.loadingView != null) {
            loadingView.setImageDrawable(getResources().getDrawable(
                    AppData.getInstance().isNightMode() ? R.drawable.generating_animation_night
                            : R.drawable.generating_animation));
            loadingView.startAnim();
            loadingView.setVisibility(View.VISIBLE);
        }
        scrollView.setVisibility(View.VISIBLE);
        opBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        new HotCommentImageGenerateThread(this.handler, this.groupId).start();
    }

    /**
     * Failure state: only the retry button stays visible, with a toast explaining why.
     */
    private void onGenerateFailed() {
        opBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        hideLoading();
        ToastUtils.showToast(this, R.string.hot_comment_image_generate_fail);
    }

    final void hideLoading() {
        if ((loadingView == null) || (loadingView.getVisibility() != View.VISIBLE)) {
            return;
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The encoded cache key from DefaultCacheKeyFactory removes the entry from both Fresco file
     * caches. The pipeline calls then evict the URI from memory and the request from disk.
     */
    void evictImageCache(ImageRequest request, Uri imageUri) {
        com.facebook.cache.common.CacheKey key = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getMainFileCache().remove(key);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getSmallImageFileCache().remove(key);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().evictFromMemoryCache(imageUri);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().evictFromDiskCache(request);
    }

    void logEvent(String eventName, String label) {
        AppLog2.onEvent(this, eventName, label);
    }

    /**
     * While the image downloads, the generating animation is swapped for the loading animation.
     * The height keeps the image's aspect ratio at full screen width, e.g. width 1080 with a
     * 750x1334 image gives 1080*1334/750 = 1920.8, truncated to 1920. This relies on a positive
     * imageWidth.
     */
    private void showImage(String url, int imageWidth, int imageHeight) {
        if ((loadingView != null) && (loadingView.getVisibility() == View.VISIBLE)) {
            loadingView.stopAnim();
            loadingView.setImageDrawable(getResources().getDrawable(
                    AppData.getInstance().isNightMode() ? R.drawable.loading_animation_night
                            : R.drawable.loading_animation));
            loadingView.startAnim();
        }
        int screenWidth = ToastUtils.getScreenWidth(this);
        int scaledHeight = (int) (1.0d * screenWidth * imageHeight / imageWidth);
        // Existing layout params are updated in place; new ones are created only if the view has
        // none.
        ViewGroup.LayoutParams params = fullImage.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(screenWidth, scaledHeight);
        } else {
            params.width = screenWidth;
            params.height = scaledHeight;
        }
        fullImage.setLayoutParams(params);
        Uri imageUri = Uri.parse(url);
        ImageRequest request = ImageRequest.fromUri(imageUri);
        ShareHotCommentImageListener imageListener = new ShareHotCommentImageListener(this, request, imageUri);
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setControllerListener(imageListener);
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder requestBuilder = builder.setImageRequest(request);
        AbstractDraweeController controller = requestBuilder.build();
        fullImage.setController(controller);
    }

    /**
     * Sends the event with a single "result" parameter.
     */
    private void logShareResult(String type, String result) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("result", result);
        AppLog2.onEventWithParams(this, type, params, 0);
    }

    private void initViews() {
        titleView.setText(R.string.share_hot_comment);
        saveButton = findViewById(R.id.save_btn);
        shareButton = findViewById(R.id.share_btn);
        opBar = findViewById(R.id.op_bar);
        retryButton = findViewById(R.id.retry_btn);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        scrollView = findViewById(R.id.scroll_view);
        fullImage = (SimpleDraweeView) findViewById(R.id.full_image);
        retryButton.setOnClickListener(new ShareHotCommentRetryListener(this));

        saveButton.setOnClickListener(new ShareHotCommentSaveListener(this));
        shareButton.setOnClickListener(new ShareHotCommentShareListener(this));
    }

    /**
     * A missing intent, missing extras or a group_id of 0 all fail. comment_id defaults to 0 and
     * is accepted.
     */
    private boolean readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        groupId = extras.getLong("group_id", 0);
        if (groupId == 0) {
            return false;
        }
        commentId = extras.getLong("comment_id", 0);
        return true;
    }

    @Override
    public void handleMsg(Message msg) {
        // Results arriving once the views are no longer valid are dropped, and generated stays
        // unchanged.
        if (!isViewValid())
            return;

        // Set before the branch, so success and failure both count as a result for onBackPressed.
        generated = true;
        // any other message means the image could not be generated
        if (msg.what != HotCommentImageGenerateThread.MSG_IMAGE_READY) {
            onGenerateFailed();
            logShareResult("share_godcomment", "generate_fail");
            return;
        }

        // Stored before display, so save and share use this URL.
        this.imageUrl = ((String) msg.obj);
        int imageWidth = msg.arg1;
        int imageHeight = msg.arg2;
        showImage((String) msg.obj, imageWidth, imageHeight);

    }

    @Override
    protected void initContent() {
        super.initContent();
        if (!readIntentExtras()) {
            finish();
            return;
        }
        String wxAppId = AppData.getInstance().getWxAppId();
        if (!StringUtils.isEmpty(wxAppId)) {
            // Only created for a non-empty app id; otherwise wxApi stays null.
            wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
            wxApi.registerApp(wxAppId);
        }
        initViews();
        generateImage();
        // Cleared after generation starts; handleMsg sets it again when a result arrives.
        generated = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_hot_comment;
    }

    @Override
    public void onBackPressed() {
        // Leaving before any result logs the "unknow" outcome.
        if (!generated) {
            logShareResult("share_godcomment", "unknow");
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading animation runs only while the loading view is visible: it stops on pause and
        // restarts on resume.
        if ((this.loadingView != null)
                && (this.loadingView.getVisibility() == View.VISIBLE))
            this.loadingView.stopAnim();
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((this.loadingView != null)
                && (this.loadingView.getVisibility() == View.VISIBLE))
            this.loadingView.startAnim();
    }

}
