package com.ss.android.ugc.live.core.chatroom.ws;

import android.net.Uri;
import android.util.Base64;

import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The live chat room's connection: one websocket per device, opened by connect() with the handshake of
 * RFC 6455 and kept open. The host is resolved like every API host (NetworkUtils.resolveUrl).
 */
public class WebSocketManager {
    private static final String TAG = "ws";
    private static final String URL = "http://ib.service.example/neihan/chatroom/ws/";
    private static final int HANDSHAKE_TIMEOUT_MS = 15000;
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final WebSocketManager INSTANCE = new WebSocketManager();

    private Socket socket;
    private boolean connecting;

    public static WebSocketManager getInstance() {
        return INSTANCE;
    }

    /** Opens the connection on a thread of its own unless it is open or opening. */
    public synchronized void connect() {
        if (connecting || (socket != null && !socket.isClosed())) {
            return;
        }
        connecting = true;
        new Thread("ChatRoomSocket") {
            @Override
            public void run() {
                Socket opened = open();
                synchronized (WebSocketManager.this) {
                    socket = opened;
                    connecting = false;
                }
            }
        }.start();
    }

    private Socket open() {
        Socket socket = null;
        try {
            String[] hostOut = new String[1];
            Uri uri = Uri.parse(NetworkUtils.resolveUrl(URL + "?device_id=" + AppLog.getDeviceId(), hostOut));
            String host = hostOut[0] != null ? hostOut[0] : uri.getHost();
            socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 80);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            String request = "GET " + uri.getEncodedPath() + "?" + uri.getEncodedQuery() + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + key + "\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = in.readLine();
            String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP);
            boolean accepted = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0 && "Sec-WebSocket-Accept".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    accepted = expected.equals(line.substring(colon + 1).trim());
                }
            }
            if (status == null || !status.startsWith("HTTP/1.1 101") || !accepted) {
                throw new IllegalStateException("handshake refused: " + status);
            }
            Logger.d(TAG, "chat room connected");
            return socket;
        } catch (Exception e) {
            Logger.w(TAG, "chat room connect failed: " + e);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
