/*
 * A namespace for ConnectState. WebSocketManager reports CLOSED for any key it holds no client
 * for.
 */
package com.ss.android.websocket.ws;

/** The state of one websocket connection. */
public class WebSocketStatus {

    public enum ConnectState {
        CONNECTING, OPENED, CLOSED, FAILED
    }
}
