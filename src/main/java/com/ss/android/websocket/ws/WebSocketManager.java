/*
 * Keeps a map from connection key to one Java-WebSocket client per key, and all map and state
 * access is guarded by the enum instance's lock. openConnection resolves the URL to its key,
 * reuses a client that is OPENED or CONNECTING, and otherwise builds a new client, marks it
 * CONNECTING and starts it. The client's callbacks then move its state through setState, which
 * writes under the lock and posts the status event after releasing it. sendMessage and
 * getConnectState look clients up by the same key, so callers must pass the key that
 * openConnection returned, not the original URL.
 */
package com.ss.android.websocket.ws;

import com.ss.android.common.util.Logger;
import com.ss.android.websocket.ws.output.ReceivedMsgEvent;
import com.ss.android.websocket.ws.output.WebSocketStatusEvent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The app's websocket connections, one per key (the URL it was opened with), handed to the
 * Java-WebSocket client. States go out as {@link WebSocketStatusEvent}, text frames as
 * {@link ReceivedMsgEvent}, both on the EventBus. Placeholder hosts (*.example) go to the address in
 * the system property {@value #SERVER_PROPERTY} (host:port) when it is set, like the API hosts.
 */
public enum WebSocketManager {
    INSTANCE;

    public static final String SERVER_PROPERTY = "essay.ws.server";
    private static final String TAG = "WebSocketManager";

    /**
     * Entries are replaced, never removed: a CLOSED or FAILED client stays in the map until the
     * next openConnection for its key overwrites it.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    /**
     * Opens the connection of the URL unless it is open or opening; returns its key, the address it
     * goes to (so a placeholder host pointed elsewhere gets a connection of its own).
     */
    public synchronized String openConnection(String url) {
        String key = resolve(url);
        Connection connection = connections.get(key);
        WebSocketStatus.ConnectState state = getConnectState(key);
        // Only an OPENED or CONNECTING client is reused; a CLOSED or FAILED entry falls through
        // and is replaced by a new client.
        if (connection != null && (state == WebSocketStatus.ConnectState.OPENED
                || state == WebSocketStatus.ConnectState.CONNECTING)) {
            return key;
        }
        try {
            // URI.create throws IllegalArgumentException for a malformed key. In that case nothing
            // is stored and the key is still returned, so getConnectState reports CLOSED for it.
            connection = new Connection(key, URI.create(key));
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "bad url " + url);
            return key;
        }
        connections.put(key, connection);
        // The state is set before connect() and directly rather than through setState, so no event
        // is posted for CONNECTING. Callbacks call setState, which needs this lock, so an early
        // OPENED waits until this method returns and cannot be overwritten by CONNECTING.
        connection.state = WebSocketStatus.ConnectState.CONNECTING;
        connection.connect();
        return key;
    }

    /** Sends a text frame; false when the connection is not open. */
    public synchronized boolean sendMessage(String key, String text) {
        Connection connection = connections.get(key);
        // This uses the client's own isOpen() and not the state field, so a send fails whenever
        // the socket itself is not open.
        if (connection == null || !connection.isOpen()) {
            return false;
        }
        connection.send(text);
        return true;
    }

    public synchronized WebSocketStatus.ConnectState getConnectState(String key) {
        // A null or unknown key reads as CLOSED rather than null.
        Connection connection = key == null ? null : connections.get(key);
        return connection == null ? WebSocketStatus.ConnectState.CLOSED : connection.state;
    }

    private void setState(Connection connection, WebSocketStatus.ConnectState state) {
        synchronized (this) {
            connection.state = state;
        }
        // The event is posted after the lock is released, so EventBus subscribers run without this
        // manager's lock held on the posting thread.
        EventBus.getDefault().post(new WebSocketStatusEvent(connection.key, state));
    }

    private static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        URI uri = URI.create(url);
        // The URL is returned unchanged unless the property is non-empty and the host ends in
        // ".example". A host such as example.com does not match.
        if (server == null || server.isEmpty() || uri.getHost() == null || !uri.getHost().endsWith(".example")) {
            return url;
        }
        String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return uri.getScheme() + "://" + server + rest;
    }

    private final class Connection extends WebSocketClient {
        /**
         * The resolved address, which serves both as the map key and as this client's URI.
         */
        final String key;
        /**
         * Written only under the manager's lock, in openConnection and setState, and read under it
         * in getConnectState.
         */
        WebSocketStatus.ConnectState state = WebSocketStatus.ConnectState.CLOSED;

        Connection(String key, URI uri) {
            super(uri);
            this.key = key;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            setState(this, WebSocketStatus.ConnectState.OPENED);
        }

        @Override
        public void onMessage(String message) {
            // Text frames skip setState and the lock and go straight onto the EventBus from the
            // thread that runs this callback.
            EventBus.getDefault().post(new ReceivedMsgEvent(key, message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            setState(this, WebSocketStatus.ConnectState.CLOSED);
        }

        @Override
        public void onError(Exception e) {
            Logger.w(TAG, key + ": " + e);
            // FAILED, like CLOSED, lets the next openConnection for this key build a replacement
            // client.
            setState(this, WebSocketStatus.ConnectState.FAILED);
        }
    }
}
