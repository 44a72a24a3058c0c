// Stand-in for the Autobahn Android WebSocket client (see README): it hands the work to
// Java-WebSocket and delivers every observer call through a Handler on the Looper of the thread
// that called connect. A connection that fails is reported as onClose with its reason.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

    private WebSocketClient client;

    @Override
    public void connect(URI wsUri, WebSocketConnectionObserver wsHandler) throws WebSocketException {
        if (client != null && !client.isClosed()) {
            throw new WebSocketException("already connected");
        }
        if (Looper.myLooper() == null) {
            throw new WebSocketException("connect must be called on a thread with a Looper");
        }
        Handler handler = new Handler(Looper.myLooper());
        client = new WebSocketClient(wsUri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.post(wsHandler::onOpen);
            }

            @Override
            public void onMessage(String message) {
                handler.post(() -> wsHandler.onTextMessage(message));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                handler.post(() -> wsHandler.onBinaryMessage(payload));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Every close code other than normal and never-connected becomes CONNECTION_LOST
                // here, whereas Autobahn also has notifications such as PROTOCOL_ERROR and
                // INTERNAL_ERROR.
                WebSocketConnectionObserver.WebSocketCloseNotification notification =
                        code == CloseFrame.NORMAL ? WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL
                        : code == CloseFrame.NEVER_CONNECTED ? WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT
                        : WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
                handler.post(() -> wsHandler.onClose(notification, reason));
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows with the reason.
            }
        };
        client.connect();
    }

    @Override
    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen()) {
            client.send(payload);
        }
    }
}
