package tv.ixtavik.mrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class MRTCSocket {
    private WebSocketConnection ws;
    private String url;
    private URI wsUri;
    private MRTCSocketState socketState;
    private MRTCSocketEvents events;
    private MRTCSocketPushEvents pushEvents;
    private MRTCSocketPullEvents pullEvents;
    /**
     * Bound to the "signaling" thread; connecting and every socket send run through it.
     */
    private final Handler handler;
    /**
     * Outgoing messages created while the socket is not yet open; emptied by processMessageArray
     * once onOpen fires.
     */
    private final ArrayList<JSONObject> messageArray = new ArrayList<>();
    /**
     * Each holds only the most recent callback. A second request replaces the first, and the
     * matching *_result message goes to whichever callback is current.
     */
    private MRTCMessageCallback pushCallback;
    private MRTCMessageCallback playCallback;
    /**
     * Both are set from the URL path by checkURIAvailable, so they stay null until a successful
     * connect.
     */
    private String appID;
    String streamID;

    MRTCSocket() {
        HandlerThread handlerThread = new HandlerThread("signaling");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    void connect(String url, MRTCSocketEvents events) {
        this.url = url;
        this.events = events;
        // Only a push listener receives on_answer and only a pull listener receives on_offer; the
        // base events get state, candidates and failures.
        if (events instanceof MRTCSocketPushEvents) {
            this.pushEvents = (MRTCSocketPushEvents) events;
        } else if (events instanceof MRTCSocketPullEvents) {
            this.pullEvents = (MRTCSocketPullEvents) events;
        }

        try {
            wsUri = new URI(url);
        } catch (URISyntaxException e) {
            socketState = MRTCSocketState.kMRTCSocketStateFailed;
            events.didChangeState(socketState);
            MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),3015);
            events.connectFailWithException(exception);

        }

        // A URI that fails the scheme or path check is reported only to the exception center; the
        // listener sees no state change.
        if (wsUri == null || !checkURIAvailable(wsUri)) {
            return;
        }

        String websocketUrl = "ws://" + wsUri.getHost() + "/mrtc-gateway" + "/ws";
        //connect to websocket
        try {
            wsUri = new URI(websocketUrl);
        } catch (URISyntaxException e) {
            socketState = MRTCSocketState.kMRTCSocketStateFailed;
        }

        ws = new WebSocketConnection();

        // The connect runs on the signaling thread. A failure there is reported to the listener as
        // a failed state and an exception with code 2013.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ws.connect(wsUri, webSocketConnectionObserver);
                    // Set after connect returns. onOpen later moves the state to open, and that
                    // state is what lets queued messages go out.
                    socketState = MRTCSocketState.kMRTCSocketConnecting;
                    events.didChangeState(socketState);
                } catch (WebSocketException e) {
                    socketState = MRTCSocketState.kMRTCSocketStateFailed;
                    events.didChangeState(socketState);
                    MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),2013);
                    events.connectFailWithException(exception);
                }
            }
        });


    }

    void disconnect() {
        socketState = MRTCSocketState.kMRTCSocketStateClosed;

        if (ws != null) {
            ws.disconnect();
            ws = null;
        }

        // Clearing the listener makes later observer callbacks such as onClose skip notification,
        // since they check for null.
        if (events != null) {
            events.didChangeState(socketState);
            events = null;
        }

        //Quit the looper of the signaling thread
        if (handler != null) {
            // Quitting the looper ends the signaling thread. Runnables posted afterwards are not
            // run, so an instance cannot be connected again after disconnect.
            handler.getLooper().quit();
        }
    }

    //push
    void sendPushRequest(String sdp, MRTCMessageCallback callback) {
        // Kept for the publish_result reply, which reports success or a server error code through
        // it.
        pushCallback = callback;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "publish");
            jsonObject.put("app", this.appID);
            jsonObject.put("stream", this.streamID);

            JSONObject sdpObj = new JSONObject();
            sdpObj.put("type", "offer");
            sdpObj.put("sdp", sdp);

            String offer = sdpObj.toString();
            // The SDP is nested as a JSON string, so the message looks like
            // "offer":"{\"type\":\"offer\",\"sdp\":\"...\"}".
            jsonObject.put("offer", offer);

            sendMessage(jsonObject);
        } catch (
                JSONException e) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),2003);
        }

    }

    //pull
    void sendPlayRequest(MRTCMessageCallback callback) {
        // Kept for the play_result reply; the server is then expected to send on_offer, which
        // reaches the pull listener.
        playCallback = callback;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "play");
            jsonObject.put("app", this.appID);
            jsonObject.put("stream", this.streamID);
            jsonObject.put("audio", true);
            jsonObject.put("video", true);
            sendMessage(jsonObject);
        } catch (
                JSONException e) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),2003);
        }
    }

    //pull
    void sendAnswer(String sdp) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "play_answer");

            JSONObject sdpObj = new JSONObject();
            sdpObj.put("type", "answer");
            sdpObj.put("sdp", sdp);

            String answer = sdpObj.toString();
            jsonObject.put("answer", answer);

            sendMessage(jsonObject);
        } catch (
                JSONException e) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),2003);
        }

    }

    //push&pull
    void sendCandidate(String candidate, Integer mline, String mid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "candidate");
            jsonObject.put("candidate", candidate);
            jsonObject.put("mline", mline);
            jsonObject.put("mid", mid);
            sendMessage(jsonObject);
        } catch (
                JSONException e) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.toString(),2003);
        }
    }

    private final WebSocket.WebSocketConnectionObserver webSocketConnectionObserver = new WebSocket.WebSocketConnectionObserver() {

        @Override
        public void onOpen() {
            // The state must be open before the flush. Otherwise sendMessage would put each
            // message back into the list that is being iterated.
            socketState = MRTCSocketState.kMRTCSocketStateOpen;
            if (events != null) {
                events.didChangeState(socketState);
            }
            //flush the messages queued before the socket was open
            if (messageArray.size() > 0) {
                processMessageArray();
            }
            Log.d("Signaling", "socket did open");

        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification webSocketCloseNotification, String s) {
            socketState = MRTCSocketState.kMRTCSocketStateClosed;
            if (events != null) {
                events.didChangeState(socketState);
                // The close reason string from the socket is passed on unchanged.
                events.disconnectWithReason(s);
            }
        }

        @Override
        public void onTextMessage(String s) {
            try {
                JSONObject obj = new JSONObject(s);
                String cmd = obj.getString("cmd");
                // 1000 means success, and it is assumed whenever the message carries no errcode.
                int errcode = 1000;
                if (obj.has("errcode")) {
                    errcode = obj.getInt("errcode");
                }
                // Heartbeat: the server's keep_alive is answered with keep_alive_result.
                if (cmd.equals("keep_alive")) {
                    JSONObject keepaliveAnswer = new JSONObject();
                    keepaliveAnswer.put("cmd", "keep_alive_result");
                    sendMessage(keepaliveAnswer);
                } else if (cmd.equals("on_answer")) {
                    String answer = obj.getString("answer");
                    pushEvents.onReceivedAnswer(answer);
                } else if (cmd.equals("on_offer")) {
                    String sdp = obj.getString("offer");
                    if (pullEvents != null)
                        pullEvents.onReceivedOffer(sdp);
                } else if (cmd.equals("on_candidate")) {
                    String candidate = obj.getString("candidate");
                    String mid = obj.getString("mid");
                    Integer mline = obj.getInt("mline");
                    if (events != null) {
                        events.onReceivedCandidate(candidate, mline, mid);
                    }
                } else if (cmd.equals("publish_result")) {
                    // The early returns in this branch and in play_result keep their errors on the
                    // callback only, so the general failure handling below does not also fire. For
                    // example, 1603 arrives as "Stream not exist".
                    if (pushCallback != null) {
                        if (errcode == 1000) {
                            pushCallback.onCallback(errcode, "");
                            return;
                        }

                        pushCallback.onCallback(errcode, errorStringForErrorCode(errcode));
                    }
                    return;
                } else if (cmd.equals("play_result")) {
                    if (playCallback != null) {

                        if (errcode == 1000) {
                            playCallback.onCallback(errcode, "");
                            return;
                        }
                        playCallback.onCallback(errcode, errorStringForErrorCode(errcode));
                    }
                    return;
                } else if (cmd.equals("play_answer_result")) {

                } else if (cmd.equals("candidate_result")) {

                } else if (cmd.equals("stream close")) {
                    //Stream have closed,you can exit
                    ws.disconnect();
                    socketState = MRTCSocketState.kMRTCSocketStateClosed;
                    events.didChangeState(socketState);
                }
                // For every other command, a non-1000 code marks the socket failed and raises
                // connectFailWithException with the mapped text.
                if (errcode != 1000) {
                    socketState = MRTCSocketState.kMRTCSocketStateFailed;
                    events.didChangeState(socketState);
                    String errorString = errorStringForErrorCode(errcode);
                    MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, errorString,errcode);
                    events.connectFailWithException(exception);

                }
            } catch (JSONException e) {
                // A malformed message, or one missing "cmd", is dropped after reporting code 2004.
                MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, e.getMessage(),2004);
            }
            // Runs after the try block, so every raw message is logged, including ones that failed
            // to parse.
            Log.d("Signaling-received", s);
        }

        @Override
        public void onRawTextMessage(byte[] bytes) {

        }

        @Override
        public void onBinaryMessage(byte[] bytes) {

        }
    };


    private void sendMessage(JSONObject obj) {
        // Any state other than open queues the message, including null before connect and the
        // connecting, closed and failed states.
        if (socketState != MRTCSocketState.kMRTCSocketStateOpen) {
            messageArray.add(obj);
        } else {
            final String jsonString = obj.toString();
            // Posting to the signaling thread keeps sends in order behind the connect call posted
            // earlier.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ws.sendTextMessage(jsonString);
                }
            });

            Log.d("Signaling-Send", jsonString);
        }
    }

    private void processMessageArray() {
        for (JSONObject obj : messageArray) {
            sendMessage(obj);
        }
        // The list is cleared after the loop rather than inside it, because removing entries
        // during the for-each would break the iteration.
        messageArray.clear();
    }

    private Boolean checkURIAvailable(URI wsUri) {

        String scheme = wsUri.getScheme();
        String path = wsUri.getPath();

        //push scheme must be mrtc
        if (scheme == null || !scheme.toLowerCase().equals("mrtc")) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCConfigException,"Wrong push scheme",3017);
            return false;
        }
        //path must be /app/stream
        String[] pathComponents = path.split("/");
        // "/live" gives only two parts and fails with 3018. A trailing slash, as in "/live/abc/",
        // still gives three, because split drops trailing empty strings.
        if (pathComponents.length != 3) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCConfigException, "Wrong push path format",3018);
            return false;
        }
        this.appID = pathComponents[1];
        this.streamID = pathComponents[2];
        return true;
    }

    MRTCSocketState getSocketState() {
        return socketState;
    }


    /**
     * Maps the server error codes 1600 to 1617 to text; any other code yields an empty string.
     */
    private String errorStringForErrorCode(int errcode) {
        String errorString = "";
        switch (errcode) {
            case 1600:
                errorString = "Create new client error";
                break;
            case 1601:
                errorString = "Client Not exist";
                break;
            case 1602:
                errorString = "Stream already exist";
                break;
            case 1603:
                errorString = "Stream not exist";
                break;
            case 1604:
                errorString = "Stream server unavailable";
                break;
            case 1605:
                errorString = "Get Mrtc server error";
                break;
            case 1606:
                errorString = "Play failed";
                break;
            case 1607:
                errorString = "Set play answer failed";
                break;
            case 1608:
                errorString = "Create stream error";
                break;
            case 1609:
                errorString = "Create offer error";
                break;
            case 1610:
                errorString = "Set configuration error";
                break;
            case 1611:
                errorString = "Json error";
                break;
            case 1612:
                errorString = "Send message error";
                break;
            case 1613:
                errorString = "Close PeerConnection error";
                break;
            case 1614:
                errorString = "Set candidate error";
                break;
            case 1615:
                errorString = "Keepalive Timeout";
                break;
            case 1616:
                errorString = "Stream have been closed";
                break;
            case 1617:
                errorString = "Websocket have been closed by server";
                break;
            default:
                break;
        }
        return errorString;
    }
}
