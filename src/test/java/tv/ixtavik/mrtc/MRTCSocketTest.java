/*
 * Exercises MRTCSocket both against a scripted WebSocket server and with no server at all. The
 * socket must answer the server's keep_alive and must fail when the server returns an error code
 * for a candidate. It must also fail with 3015 on a URL it can't read. The recorder listener notes
 * only connection failures, as "failed <code> <message>".
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static tv.ixtavik.mrtc.TestSupport.await;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRTCSocketTest {

    /** On port 80: sends keep_alive to each client, answers a candidate with errcode 1614, notes what it gets. */
    private static class ScriptedServer extends WebSocketServer {
        final List<String> got = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);

        ScriptedServer() {
            super(new InetSocketAddress(80));
            // Lets port 80 be bound again right after an earlier server on it was stopped.
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The test then waits for the socket's keep_alive_result reply among the messages
            // received.
            conn.send("{\"cmd\":\"keep_alive\"}");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            got.add(message);
            if (message.contains("\"cmd\":\"candidate\"")) {
                // Each candidate gets errcode 1614, which the socket reports as "Set candidate
                // error" before moving to the failed state.
                conn.send("{\"cmd\":\"candidate_result\",\"errcode\":1614}");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            // Released once the server is listening, so the test doesn't connect before it is up.
            started.countDown();
        }
    }

    /**
     * Copy-on-write because callbacks may add to it from threads other than the one making the
     * assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final MRTCSocketPushEvents recorder = new MRTCSocketPushEvents() {
        @Override
        public void onReceivedAnswer(String sdp) {
        }

        @Override
        public void didChangeState(MRTCSocketState state) {
        }

        @Override
        public void onReceivedCandidate(String sdp, Integer mline, String mid) {
        }

        @Override
        public void connectFailWithException(MRTCException exception) {
            events.add("failed " + exception.code + " " + exception.exceptionString);
        }

        @Override
        public void disconnectWithReason(String reason) {
        }
    };

    @Test
    public void keepAliveIsAnsweredAndAServerErrorCodeFailsTheSocket() throws Throwable {
        ScriptedServer server = new ScriptedServer();
        server.start();
        server.started.await();
        try {
            MRTCSocket socket = new MRTCSocket();
            socket.connect("mrtc://127.0.0.1/live/socket", recorder);
            await(() -> server.got.contains("{\"cmd\":\"keep_alive_result\"}"));

            // The candidate text only has to reach the server, whose reply is what fails the
            // socket.
            socket.sendCandidate("candidate:1 1 udp 1 127.0.0.1 9 typ host", 0, "0");
            await(() -> events.contains("failed 1614 Set candidate error"));
            assertEquals(MRTCSocketState.kMRTCSocketStateFailed, socket.getSocketState());
            socket.disconnect();
        } finally {
            // Stopped in finally so port 80 is freed even when an assertion fails.
            server.stop(1000);
        }
    }

    @Test
    public void anUnreadableUrlFailsWith3015() throws Throwable {
        MRTCSocket socket = new MRTCSocket();
        // The space in the host makes the URL unreadable. The state is already failed when connect
        // returns, while the failure callback is waited for.
        socket.connect("mrtc://bad host/live/socket", recorder);
        assertEquals(MRTCSocketState.kMRTCSocketStateFailed, socket.getSocketState());
        await(() -> events.stream().anyMatch(line -> line.startsWith("failed 3015 ")));
    }
}
