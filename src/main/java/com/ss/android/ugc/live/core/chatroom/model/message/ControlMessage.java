/*
 * Carries a room state change from the server; LiveStatusPresenter passes it to its view, which
 * reads action and tips.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

/** The room's state from its anchor or server: 1 paused, 2 resumed, 3 ended, 4 closed (with tips). */
public class ControlMessage extends BaseMessage {
    private int action;
    private String tips;

    public ControlMessage() {
        super(MessageType.CONTROL);
    }

    public int getAction() {
        return action;
    }

    public String getTips() {
        return tips;
    }
}
