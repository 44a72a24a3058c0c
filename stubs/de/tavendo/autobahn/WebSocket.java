// Stand-in for the Autobahn Android WebSocket client's interface (see README): the members that
// MRTCSocket calls, carried out by WebSocketConnection.
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            NORMAL,
            CANNOT_CONNECT,
            CONNECTION_LOST,
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(URI wsUri, WebSocketConnectionObserver wsHandler) throws WebSocketException;

    void disconnect();

    void sendTextMessage(String payload);
}
