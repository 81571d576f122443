/*
 * Supplies the comment screen with its list adapter and its poster as a
 * CommentActivity.CommentFactory. The binding and night-mode hooks are empty because this class
 * keeps no state of its own.
 */
package com.ss.android.essay.base.app;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.ss.android.sdk.CommentPoster;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.app.CommentAdapter;

/**
 * The essay app's parts of the comment screen: an adapter that reports item clicks to the screen and
 * the standard comment poster. Theming stays with CommentActivity.
 */
class EssayCommentHelper implements CommentActivity.CommentFactory {

    @Override
    public void bindActivity(Activity activity) {
        // Nothing is kept: the adapter and the poster get their context when they are built.
    }

    @Override
    public void applyNightMode(boolean isNightMode, TextView moreView) {
        // CommentActivity colours the footer and redraws the list itself.
    }

    @Override
    public CommentAdapter createAdapter(Context context, CommentActivity.CommentMode mode,
            CommentAdapter.ItemClickListener itemClickListener) {
        // The mode and the click listener are passed straight through, so item clicks reach the
        // screen that asked for the adapter.
        return new CommentAdapter(context, null, mode, true, itemClickListener);
    }

    @Override
    public CommentPoster createPoster(Activity activity) {
        // Each call builds a new poster on the activity it is given.
        return new CommentPoster(activity);
    }
}
