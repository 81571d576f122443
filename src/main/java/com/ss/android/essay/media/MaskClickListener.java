/*
 * Consumes clicks on the mask views with an empty handler; the activity argument is ignored.
 */
package com.ss.android.essay.media;

import android.app.Activity;
import android.view.View;

/** Clicks on the masks around the square video area do nothing. */
public class MaskClickListener implements View.OnClickListener {
    public MaskClickListener(Activity activity) {
    }

    @Override
    public void onClick(View v) {
    }
}
