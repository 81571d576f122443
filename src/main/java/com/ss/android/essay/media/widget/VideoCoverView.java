/*
 * An ImageView with only the layout-inflation constructor, adding no behaviour of its own.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The still picture shown over the player while it does not play. */
public class VideoCoverView extends ImageView {
    public VideoCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
