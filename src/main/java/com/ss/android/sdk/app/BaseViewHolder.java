/*
 * Switches a list footer among three child views, with at most one of them visible, and turns
 * clicks into calls to the subclass's loadMore. Each show method goes through show, which makes
 * the footer visible and shows only the chosen child; hide collapses the whole footer. Each
 * message carries a flag saying whether a click on it should retry.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.TextView;

import com.ss.android.newmedia.R;

/**
 * The footer of a paged list: hidden, a "load more" button, a loading row, or a message. The
 * button and the network and error messages ask for the next page by a click.
 */
public abstract class BaseViewHolder {
    protected final View root;
    protected final View moreView;
    protected final View loadingView;
    protected final TextView messageView;
    private boolean retryOnClick;

    public BaseViewHolder(View root) {
        this.root = root;
        // The layout must contain ss_more, ss_loading and ss_retry, the last being a TextView;
        // otherwise the listener setup below fails.
        moreView = root.findViewById(R.id.ss_more);
        loadingView = root.findViewById(R.id.ss_loading);
        messageView = (TextView) root.findViewById(R.id.ss_retry);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so it follows the message shown last: a deleted
                // or banned message ignores clicks.
                if (retryOnClick) {
                    loadMore();
                }
            }
        });
    }

    protected abstract void loadMore();

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void showMore() {
        show(moreView);
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showNetworkError() {
        showMessage(R.string.ss_comment_error_no_network, true);
    }

    public void showDeleted() {
        showMessage(R.string.ss_error_item_deleted, false);
    }

    public void showBanned() {
        showMessage(R.string.ss_ban_comment_hint, false);
    }

    public void showError() {
        showMessage(R.string.ss_error_unknown, true);
    }

    private void showMessage(int textRes, boolean retry) {
        messageView.setText(textRes);
        retryOnClick = retry;
        show(messageView);
    }

    /**
     * Compares views by identity, so passing any other view leaves all three children hidden while
     * the footer itself is visible.
     */
    private void show(View view) {
        root.setVisibility(View.VISIBLE);
        moreView.setVisibility(view == moreView ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
        messageView.setVisibility(view == messageView ? View.VISIBLE : View.GONE);
    }
}
