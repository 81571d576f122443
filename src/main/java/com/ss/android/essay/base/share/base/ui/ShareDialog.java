/*
 * A bottom sheet dialog that turns a tap on one of its three share buttons into a target code and
 * passes it to the one listener set before; any tap closes it.
 */
package com.ss.android.essay.base.share.base.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ss.android.essay.base.R;

/** The share panel at the bottom of a screen: WeChat friends, WeChat moments, other apps, cancel. */
public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Codes passed to ShareListener.onShare; 0 stands for the cancel button or any unknown view
     * and is never passed on.
     */
    public static final int TARGET_WEIXIN = 1;
    public static final int TARGET_WEIXIN_TIMELINE = 2;
    public static final int TARGET_SYSTEM = 3;

    /** Hears which target the user picked. */
    public interface ShareListener {
        void onShare(int target);
    }

    private ShareListener shareListener;

    public ShareDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width and only as tall as its content, pinned to the bottom edge by the gravity
            // above.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_weixin_timeline).setOnClickListener(this);
        findViewById(R.id.share_system).setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    /** A pick closes the panel and goes to the listener; cancel only closes it. */
    @Override
    public void onClick(View v) {
        // Dismissed before the target is looked at, so the panel closes even on cancel or when no
        // listener is set.
        dismiss();
        int id = v.getId();
        int target = id == R.id.share_weixin ? TARGET_WEIXIN
                : id == R.id.share_weixin_timeline ? TARGET_WEIXIN_TIMELINE
                : id == R.id.share_system ? TARGET_SYSTEM : 0;
        // A null listener drops the pick silently.
        if (target != 0 && shareListener != null) {
            shareListener.onShare(target);
        }
    }
}
