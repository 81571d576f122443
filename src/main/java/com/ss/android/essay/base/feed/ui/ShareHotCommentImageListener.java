/*
 * Watches the image pipeline controller for the share screen's generated image and switches the
 * activity's views between the loading, result and retry states. All work goes through the
 * activity's fields and helpers. The request and URI are kept only so the failure path can evict
 * that exact image.
 */
package com.ss.android.essay.base.feed.ui;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Follows the download of the generated image: once shown, the save and share bar appears; when it
 * fails, the cached copies are dropped (a retry downloads it again) and only retry is offered.
 */
class ShareHotCommentImageListener extends BaseControllerListener<ImageInfo> {
    private final ShareHotCommentActivity activity;
    private final ImageRequest request;
    private final Uri imageUri;

    ShareHotCommentImageListener(ShareHotCommentActivity activity, ImageRequest request, Uri imageUri) {
        this.activity = activity;
        this.request = request;
        this.imageUri = imageUri;
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
        // Callbacks can arrive while the activity is closing; in that case no view is touched.
        if (!activity.isViewValid()) {
            return;
        }
        activity.hideLoading();
        activity.opBar.setVisibility(View.VISIBLE);
        activity.logEvent("share_godcomment", "image_shown");
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        if (!activity.isViewValid()) {
            return;
        }
        // Eviction happens before the views change and uses the request and URI this listener was
        // built with, so these must belong to the load being watched.
        activity.evictImageCache(request, imageUri);
        activity.hideLoading();
        // The scroll view holding the image is hidden together with the bar, which leaves the
        // retry button as the only control.
        activity.scrollView.setVisibility(View.GONE);
        activity.opBar.setVisibility(View.GONE);
        activity.retryButton.setVisibility(View.VISIBLE);
        activity.logEvent("share_godcomment", "image_load_fail");
    }
}
