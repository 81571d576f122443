/*
 * One callback saying that the text list changed, with two flags telling how.
 */
package com.ss.android.ugc.live.core.chatroom.view;

/** Shows the room's text list; userChanged: the user added one, listChanged: the list is new. */
public interface ITextMessageView {
    void onTextMessagesChanged(boolean userChanged, boolean listChanged);
}
