// A stand-in for the signalling gateway that MRTCSocket talks to at ws://<host>/mrtc-gateway/ws.
// It is no part of the library: the tests start it on this machine, and so can a person, with the
// command in README.md. It keeps each published stream with its publisher and offer, answers
// publish and play as the gateway would, and logs each message it gets and sends.
package gateway;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SignallingGateway extends WebSocketServer {

    private static class Stream {
        final WebSocket publisher;
        final String offer;
        final Set<WebSocket> players = ConcurrentHashMap.newKeySet();

        Stream(WebSocket publisher, String offer) {
            this.publisher = publisher;
            this.offer = offer;
        }
    }

    /** Each message got ("got ...") and sent ("sent ..."), in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final long keepAliveMillis;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();

    private SignallingGateway(int port, long keepAliveMillis) {
        super(new InetSocketAddress(port));
        this.keepAliveMillis = keepAliveMillis;
        setReuseAddr(true);
    }

    /** Starts a gateway on the port and returns once it listens. */
    public static SignallingGateway start(int port, long keepAliveMillis) throws InterruptedException {
        SignallingGateway gateway = new SignallingGateway(port, keepAliveMillis);
        gateway.start();
        gateway.started.await();
        return gateway;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, 5000);
    }

    @Override
    public void onStart() {
        keepAlive.scheduleAtFixedRate(() -> {
            for (WebSocket client : getConnections()) {
                send(client, command("keep_alive"));
            }
        }, keepAliveMillis, keepAliveMillis, TimeUnit.MILLISECONDS);
        System.out.println("gateway listening on port " + getPort());
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        keepAlive.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    /** A publisher that leaves takes its stream along, and each of its players is told. */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        streams.entrySet().removeIf(entry -> {
            entry.getValue().players.remove(conn);
            if (entry.getValue().publisher != conn) {
                return false;
            }
            for (WebSocket player : entry.getValue().players) {
                send(player, command("stream close"));
            }
            return true;
        });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log("got " + message);
        try {
            JSONObject request = new JSONObject(message);
            String cmd = request.getString("cmd");
            String key = request.optString("app") + "/" + request.optString("stream");
            switch (cmd) {
                case "publish": {
                    String offer = new JSONObject(request.getString("offer")).getString("sdp");
                    if (streams.putIfAbsent(key, new Stream(conn, offer)) != null) {
                        send(conn, result("publish_result", 1602));
                        break;
                    }
                    send(conn, result("publish_result", 1000));
                    send(conn, command("on_answer").put("answer", answer(offer)));
                    sendCandidates(conn, offer);
                    break;
                }
                case "play": {
                    Stream stream = streams.get(key);
                    if (stream == null) {
                        send(conn, result("play_result", 1603));
                        break;
                    }
                    stream.players.add(conn);
                    send(conn, result("play_result", 1000));
                    send(conn, command("on_offer").put("offer", stream.offer));
                    sendCandidates(conn, stream.offer);
                    break;
                }
                case "play_answer":
                    send(conn, result("play_answer_result", 1000));
                    break;
                case "candidate":
                    send(conn, result("candidate_result", 1000));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            log("error " + e);
        }
    }

    /** The offer answered section by section, each section's direction reversed. */
    private static String answer(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    /** One host candidate on 127.0.0.1 for each section of the description. */
    private void sendCandidates(WebSocket conn, String sdp) throws JSONException {
        int mline = -1;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                mline++;
            } else if (line.startsWith("a=mid:")) {
                send(conn, command("on_candidate")
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + mline) + " typ host")
                        .put("mid", line.substring(6))
                        .put("mline", mline));
            }
        }
    }

    private static JSONObject command(String cmd) {
        try {
            return new JSONObject().put("cmd", cmd);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject result(String cmd, int errcode) throws JSONException {
        return command(cmd).put("errcode", errcode);
    }

    private void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            log("sent " + message);
            conn.send(message.toString());
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println(line);
    }
}
