/*
 * An ImageView whose startAnim and stopAnim run the frame animation of its current drawable; a
 * drawable of any other kind is left alone.
 */
package com.ss.android.essay.base.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that plays its frame animation (an animation-list drawable) while loading is shown. */
public class LoadingView extends ImageView {

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnim() {
        Drawable drawable = getDrawable();
        // The drawable is fetched on each call, so a newly set image is the one started or
        // stopped.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public void stopAnim() {
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }
}
