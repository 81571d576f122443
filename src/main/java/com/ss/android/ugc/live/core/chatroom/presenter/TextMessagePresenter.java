/*
 * Keeps the list the text view shows: room chat and barrages arrive through handle, and the user's
 * own through addMessage. Both go through add, which de-duplicates by message id, turns the
 * message into a line through the factory, caps the list and tells the views. An unread count
 * grows for room messages that arrive while the user is away from the end, and setAtBottom clears
 * it.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.textmessage.AbsTextMessage;
import com.ss.android.ugc.live.core.chatroom.textmessage.TextMessageFactory;
import com.ss.android.ugc.live.core.chatroom.view.ITextMessageView;
import com.ss.android.ugc.live.core.chatroom.view.IUnreadCountView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The room's text list: chat messages and barrages from the room, and the user's own (added when the
 * server answers). A message seen once (by id) is not listed again, so the user's own message coming
 * back from the room shows once.
 */
public class TextMessagePresenter extends RoomMessagePresenter {
    /**
     * Once 200 lines are kept, adding the 201st drops the oldest.
     */
    private static final int MAX_MESSAGES = 200;

    private final ITextMessageView view;
    private final IUnreadCountView unreadView;
    private final TextMessageFactory factory;
    private final List<AbsTextMessage> messages = new ArrayList<>();
    /**
     * Ids already listed, used to skip repeats.
     */
    private final Set<Long> seen = new HashSet<>();
    private boolean atBottom = true;
    private int unread;

    public TextMessagePresenter(ITextMessageView view, IUnreadCountView unreadView, long roomId, TextMessageFactory factory) {
        super(roomId);
        this.view = view;
        this.unreadView = unreadView;
        this.factory = factory;
    }

    @Override
    void handle(BaseMessage message) {
        switch (message.getType()) {
            case CHAT:
            case SCREEN:
                add(message, false);
                break;
            default:
                break;
        }
    }

    /** Adds the user's own message. */
    public void addMessage(BaseMessage message) {
        add(message, true);
    }

    private void add(BaseMessage message, boolean byUser) {
        long id = message.getBaseMessage().messageId;
        // A zero id is never de-duplicated. For any other id, seen.add returns false if the id was
        // seen before, and the message is dropped.
        if (id != 0 && !seen.add(id)) {
            return;
        }
        messages.add(factory.createTextMessage(message));
        if (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        view.onTextMessagesChanged(byUser, true);
        // The user's own messages, and those that arrive while the end of the list is in view, do
        // not count as unread.
        if (!byUser && !atBottom) {
            unreadView.onUnreadCountChanged(++unread);
        }
    }

    /** Whether the user reads the end of the list; reaching it clears the unread count. */
    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
        if (atBottom && unread > 0) {
            unread = 0;
            unreadView.onUnreadCountChanged(0);
        }
    }

    public List<AbsTextMessage> getMessages() {
        // Returns the live list, not a copy, so the view sees each change as it is made.
        return messages;
    }
}
