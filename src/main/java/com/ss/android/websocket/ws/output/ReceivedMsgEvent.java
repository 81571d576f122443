/*
 * An immutable pair of the connection key, as openConnection returned it, and the received frame's
 * text.
 */
package com.ss.android.websocket.ws.output;

/** Posted on the EventBus (on the socket's thread) for each text frame a connection receives. */
public class ReceivedMsgEvent {
    public final String key;
    public final String text;

    public ReceivedMsgEvent(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
