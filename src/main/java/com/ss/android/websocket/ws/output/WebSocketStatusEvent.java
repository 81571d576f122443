/*
 * An immutable pair of a connection key and its new state. The manager posts it for OPENED, CLOSED
 * and FAILED, but never for CONNECTING.
 */
package com.ss.android.websocket.ws.output;

import com.ss.android.websocket.ws.WebSocketStatus;

/** Posted on the EventBus whenever a connection's state changes. */
public class WebSocketStatusEvent {
    public final String key;
    public final WebSocketStatus.ConnectState status;

    public WebSocketStatusEvent(String key, WebSocketStatus.ConnectState status) {
        this.key = key;
        this.status = status;
    }
}
