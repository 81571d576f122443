/*
 * Adds nothing to ImageView; its two-argument constructor lets layouts inflate it.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The view the edit screen's player draws its pictures into. */
public class VideoGLView extends ImageView {
    public VideoGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
