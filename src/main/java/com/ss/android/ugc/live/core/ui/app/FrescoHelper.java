/*
 * Static helpers that point a Fresco view at an ImageModel's first URL, or at a drawable resource
 * through the res scheme.
 */
package com.ss.android.ugc.live.core.ui.app;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.util.ListUtils;
import com.ss.android.ugc.live.core.image.ImageModel;

/** Binds live images to Fresco views. */
public class FrescoHelper {

    /** Shows the image's first URL (nothing when it has none); width and height are the size wanted. */
    public static void bindImage(SimpleDraweeView view, ImageModel image, int width, int height) {
        if (image == null || ListUtils.isEmpty(image.getUrls())) {
            // Setting null makes a reused view drop its old picture instead of keeping it.
            view.setImageURI((Uri) null);
            return;
        }
        view.setImageURI(Uri.parse(image.getUrls().get(0)));
    }

    public static void bindDrawableResource(SimpleDraweeView view, int resId) {
        view.setImageURI(Uri.parse("res:///" + resId));
    }
}
