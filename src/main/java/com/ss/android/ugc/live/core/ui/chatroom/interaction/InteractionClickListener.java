/*
 * One listener serves many overlay views; each click is matched by identity against the fragment's
 * fields and sent to the matching fragment method, and unknown views do nothing. close is static
 * so that DialogKeyListener can reuse it.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.view.View;

/** The overlay's clicks, by view. */
class InteractionClickListener implements View.OnClickListener {
    private final LiveInteractionFragment fragment;

    InteractionClickListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        LiveInteractionFragment f = fragment;
        if (v == f.danmuInputContainer) {
            f.onDanmuToggle();
        } else if (v == f.followView) {
            f.onFollowClick();
        } else if (v == f.editText) {
            f.onInputClick();
        } else if (v == f.headView) {
            f.showUserCard();
        } else if (v == f.ticketLayout) {
            f.openTicketList();
        } else if (v == f.sendMessageView) {
            f.sendChatMessage();
        } else if (v == f.guideLayout) {
            f.hideGuide();
        } else if (v == f.action1View) {
            f.toggleFlashlight();
        } else if (v == f.action2View) {
            f.toggleCamera();
        } else if (v == f.closeView) {
            close(f);
        } else if (v == f.messagesHintLayout) {
            // the new-messages hint takes the list to its end
            f.messagesView.smoothScrollToPosition(Math.max(0, f.textMessagePresenter.getMessages().size() - 1));
            // Tells the presenter the list now sits at its end; Math.max above keeps the scroll
            // position at 0 for an empty list.
            f.textMessagePresenter.setAtBottom(true);
        }
    }

    /** Leaves the room: the overlay's work stops and its screen closes. */
    static void close(LiveInteractionFragment f) {
        // A null onlinePresenter skips releasePresenters, so close also works before the
        // presenters exist.
        if (f.onlinePresenter != null) {
            f.releasePresenters();
        }
        // getActivity is null once the fragment is detached, and then finishing is skipped.
        if (f.getActivity() != null) {
            f.getActivity().finish();
        }
    }
}
