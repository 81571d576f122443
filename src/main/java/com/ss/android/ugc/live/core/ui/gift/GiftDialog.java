/*
 * Gift panel for one room. onCreate builds a title and a column of gift buttons, first from the
 * wallet's cached diamonds and the cached gift list, then asks GiftManager to load the gifts
 * again; a tap sends that gift to the room. Answers arrive as messages on a main-thread handler
 * whose callback is the dialog: WHAT_GIFTS redraws the buttons, and WHAT_SENT stores and shows the
 * new diamond count. release drops pending answers and closes the panel.
 */
package com.ss.android.ugc.live.core.ui.gift;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.ugc.live.core.app.api.exceptions.ApiExceptionHandler;
import com.ss.android.ugc.live.core.gift.GiftManager;
import com.ss.android.ugc.live.core.gift.model.Gift;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.wallet.WalletManager;

import java.util.List;

/** The gift panel of a room: the user's diamonds and the gifts; tapping one sends it in the room. */
public class GiftDialog extends Dialog implements Handler.Callback {
    private static final int WHAT_GIFTS = 1;
    private static final int WHAT_SENT = 2;

    private final long roomId;
    /**
     * The main looper makes every answer run on the UI thread, where the views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private TextView titleView;
    private LinearLayout giftsLayout;
    /**
     * Set by release; later answers are ignored rather than touching a closed dialog.
     */
    private boolean released;

    public GiftDialog(Activity activity, long roomId) {
        super(activity);
        this.roomId = roomId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(getContext());
        root.addView(titleView);
        giftsLayout = new LinearLayout(getContext());
        giftsLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(giftsLayout);
        setContentView(root);
        updateDiamonds(WalletManager.getInstance().getDiamonds());
        showGifts(GiftManager.getInstance().getGifts());
        // The cached values show at once; this load answers later with WHAT_GIFTS and replaces
        // them.
        GiftManager.getInstance().loadGifts(handler, WHAT_GIFTS);
    }

    public void updateDiamonds(long diamonds) {
        // Before onCreate the title does not exist yet, so a call then does nothing.
        if (titleView != null) {
            titleView.setText(getContext().getString(R.string.live_gift_title, diamonds));
        }
    }

    private void showGifts(List<Gift> gifts) {
        // Clearing first makes each reload replace the buttons instead of adding to them.
        giftsLayout.removeAllViews();
        for (final Gift gift : gifts) {
            Button button = new Button(getContext());
            button.setText(getContext().getString(R.string.live_gift_item, gift.getDescribe(), gift.getDiamondCount()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GiftManager.getInstance().sendGift(handler, WHAT_SENT, roomId, gift.getId());
                }
            });
            giftsLayout.addView(button);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        if (released) {
            return true;
        }
        // An exception is handled whatever msg.what is, so a failed load or send never reaches the
        // casts below.
        if (msg.obj instanceof Exception) {
            ApiExceptionHandler.handle(getContext(), (Exception) msg.obj);
        } else if (msg.what == WHAT_GIFTS) {
            showGifts((List<Gift>) msg.obj);
        } else if (msg.what == WHAT_SENT) {
            // The send answer carries the balance after the gift; it is kept in the wallet and
            // shown in the title.
            WalletManager.getInstance().setDiamonds((Long) msg.obj);
            updateDiamonds((Long) msg.obj);
        }
        return true;
    }

    /** Drops answers still to come and closes the panel. */
    public void release() {
        released = true;
        // Passing null removes every queued message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            dismiss();
        }
    }
}
