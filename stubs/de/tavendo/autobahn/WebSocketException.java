// Stand-in for the Autobahn Android WebSocket client's exception (see README).
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
