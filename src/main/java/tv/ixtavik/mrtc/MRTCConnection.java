/*
 * Wraps one WebRTC peer connection. The constructor queues its creation on the executor, and each
 * later request (adding local tracks, creating an offer or answer, applying the remote description
 * and candidates, stats, teardown) is queued behind it through execute, which drops work once the
 * connection is gone. Local descriptions are rewritten to put the setting's video codec first,
 * then applied, then handed to the SDP observer. Remote tracks arrive through the peer-connection
 * observer and are kept for the pull-side switches, with remote video fed into whichever proxy
 * sink is set. ICE candidates and state changes reach the connection observer until disconnect
 * raises the flag that silences it.
 */
package tv.ixtavik.mrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The peer connection that MRTCPusher and MRTCPuller drive. All peer-connection work runs on the
 * executor given at construction, in the order it was asked for.
 */
class MRTCConnection {
    private static final String TAG = "MRTCConnection";

    /**
     * Hands each frame on to its target, which can be changed at any time.
     */
    static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // With no target the frame is dropped.
            if (target != null) {
                target.onFrame(frame);
            }
        }

        /**
         * Waits for any frame being delivered, because both methods hold the same lock, so once
         * this returns the old target gets no more frames.
         */
        synchronized void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    private final PeerConnectionFactory factory;
    private final ExecutorService executor;
    private final MRTCConnectionObserver observer;
    /**
     * Assigned by the queued creation task and set back to null by disconnect's task; execute
     * checks it, so no queued work runs after that task.
     */
    private PeerConnection peerConnection;
    /**
     * Stays null until setupMediaSender's task runs. It is volatile so setBitrate and
     * LocalDescriptionObserver can read it from other threads.
     */
    private volatile MRTCSetting setting;
    private AudioSource audioSource;
    /**
     * These are volatile because the pause and mute switches read them on the caller's thread,
     * while the executor and peer-connection callbacks write them.
     */
    private volatile AudioTrack localAudioTrack;
    private volatile VideoTrack localVideoTrack;
    private volatile RtpSender localVideoSender;
    private volatile AudioTrack remoteAudioTrack;
    private volatile VideoTrack remoteVideoTrack;
    /**
     * Whichever of setRemoteVideoSink and onAddTrack runs second attaches this sink to the remote
     * track, so the order of the two doesn't matter.
     */
    private ProxyVideoSink remoteVideoSink;
    /**
     * Set on the caller's thread before teardown is queued, so callbacks that arrive while the
     * close is still pending are already ignored.
     */
    private volatile boolean disconnected;

    MRTCConnection(PeerConnectionFactory factory, ExecutorService executor, MRTCConnectionObserver observer) {
        this.factory = factory;
        this.executor = executor;
        this.observer = observer;
        // The connection is built with an empty ICE server list. Work queued through execute runs
        // after this task and is skipped if creation left the field null.
        executor.execute(() -> peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), peerConnectionObserver));
    }

    void setupMediaSender(String streamId, String audioTrackId, String videoTrackId, MRTCSetting setting, VideoSource source) {
        execute(() -> {
            this.setting = setting;
            List<String> streamIds = Collections.singletonList(streamId);
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack(audioTrackId, audioSource);
            // Both tracks share one stream id. Only the video sender is kept, for later bitrate
            // changes.
            peerConnection.addTrack(localAudioTrack, streamIds);
            localVideoTrack = factory.createVideoTrack(videoTrackId, source);
            localVideoSender = peerConnection.addTrack(localVideoTrack, streamIds);
            // Applies the setting's cap right away; a null max bitrate leaves the encodings
            // unchanged because setSenderBitrate returns early on null.
            setSenderBitrate(setting.getMaxBitrate());
        });
    }

    void createOffer(MRTCConnectionSdpObserver sdpObserver) {
        // LocalDescriptionObserver sets the result as the local description before the caller
        // hears of it.
        execute(() -> peerConnection.createOffer(new LocalDescriptionObserver(sdpObserver), new MediaConstraints()));
    }

    void createAnswer(MRTCConnectionSdpObserver sdpObserver) {
        execute(() -> peerConnection.createAnswer(new LocalDescriptionObserver(sdpObserver), new MediaConstraints()));
    }

    void setRemoteSessionDescription(SessionDescription sessionDescription) {
        // A failure here is only logged and reaches no caller.
        execute(() -> peerConnection.setRemoteDescription(new LoggingSdpObserver(), sessionDescription));
    }

    void addCandidate(IceCandidate candidate) {
        execute(() -> peerConnection.addIceCandidate(candidate));
    }

    void setRemoteVideoSink(ProxyVideoSink sink) {
        execute(() -> {
            remoteVideoSink = sink;
            // If the remote video track has already arrived, the sink is attached now; otherwise
            // onAddTrack attaches it when the track shows up.
            if (remoteVideoTrack != null) {
                remoteVideoTrack.addSink(sink);
            }
        });
    }

    void pushPauseVideo() {
        setTrackEnabled(localVideoTrack, false);
    }

    void pushResumeVideo() {
        setTrackEnabled(localVideoTrack, true);
    }

    void pushMuteAudio() {
        setTrackEnabled(localAudioTrack, false);
    }

    void pushUnmuteAudio() {
        setTrackEnabled(localAudioTrack, true);
    }

    void pullPauseVideo() {
        setTrackEnabled(remoteVideoTrack, false);
    }

    void pullResumeVideo() {
        setTrackEnabled(remoteVideoTrack, true);
    }

    void pullMuteAudio() {
        setTrackEnabled(remoteAudioTrack, false);
    }

    void pullUnmuteAudio() {
        setTrackEnabled(remoteAudioTrack, true);
    }

    /**
     * The video sender's new max bitrate in kbps; the setting follows it. Like the track switches
     * above, this takes effect at once.
     */
    void setBitrate(int bitrate) {
        // With no setting yet, only the sender is updated, and that step is also skipped while
        // there is no video sender.
        if (setting != null) {
            setting.setMaxBitrate(bitrate);
        }
        setSenderBitrate(bitrate);
    }

    void getStats(MRTCConnectionStatsObserver statsObserver) {
        execute(() -> peerConnection.getStats(statsObserver::onStats, null));
    }

    /**
     * From here on the observer hears nothing more of this connection, its closing included, so
     * that it can't be taken for the owner's next connection.
     */
    void disconnect() {
        // Raised before the teardown is queued, so events raised between now and the close task
        // are dropped.
        disconnected = true;
        execute(() -> {
            // Closed and then disposed; nulling the field makes execute discard anything queued
            // after this task.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
            // Either local track is null if setupMediaSender never ran, hence the null check on
            // each.
            for (MediaStreamTrack track : Arrays.asList(localAudioTrack, localVideoTrack)) {
                if (track != null) {
                    track.dispose();
                }
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
        });
    }

    /**
     * Runs work on the executor while the peer connection is open.
     */
    private void execute(Runnable work) {
        executor.execute(() -> {
            // Checked when the task runs, not when it is queued, so work queued before disconnect
            // still runs and work behind it is dropped.
            if (peerConnection != null) {
                work.run();
            }
        });
    }

    /**
     * A null track, such as one before setup or a remote track not yet received, is ignored.
     */
    private void setTrackEnabled(MediaStreamTrack track, boolean enabled) {
        if (track != null) {
            track.setEnabled(enabled);
        }
    }

    /**
     * Takes kbps and writes bps into every encoding, so 500 becomes 500000. The new values take
     * effect only once the parameters are handed back through setParameters.
     */
    private void setSenderBitrate(Integer bitrate) {
        RtpSender sender = localVideoSender;
        if (sender == null || bitrate == null) {
            return;
        }
        RtpParameters parameters = sender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = bitrate * 1000;
        }
        sender.setParameters(parameters);
    }

    /**
     * Moves the payload types of the named codec to the front of the video m= line.
     */
    private static String preferCodec(String sdp, String codecName) {
        // Only the first m=video section is scanned: that line marks the start, the next m= line
        // ends the scan, and each a=rtpmap in between whose encoding name matches the codec,
        // ignoring case, adds its payload type. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98"
        // with "a=rtpmap:98 H264/90000" and codec "H264" gives preferred [98], so the line becomes
        // "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97".
        String[] lines = sdp.split("\r\n");
        int videoLine = -1;
        List<String> preferred = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                if (videoLine >= 0) {
                    break;
                }
                if (lines[i].startsWith("m=video ")) {
                    videoLine = i;
                }
            } else if (videoLine >= 0 && lines[i].startsWith("a=rtpmap:")) {
                // Splitting on space or slash turns "98 H264/90000" into ["98", "H264", "90000"],
                // with the payload type first and the encoding name second.
                String[] rtpmap = lines[i].substring("a=rtpmap:".length()).split("[ /]");
                if (rtpmap.length > 1 && rtpmap[1].equalsIgnoreCase(codecName)) {
                    preferred.add(rtpmap[0]);
                }
            }
        }
        // With no match, or no video section, the text is returned untouched.
        if (preferred.isEmpty()) {
            return sdp;
        }
        List<String> fields = Arrays.asList(lines[videoLine].split(" "));
        // The first three fields are media, port and protocol. The other payload types follow the
        // preferred ones in their old order, without duplicates.
        List<String> mLine = new ArrayList<>(fields.subList(0, 3));
        mLine.addAll(preferred);
        for (String payloadType : fields.subList(3, fields.size())) {
            if (!preferred.contains(payloadType)) {
                mLine.add(payloadType);
            }
        }
        lines[videoLine] = String.join(" ", mLine);
        // split drops the empty piece after the final CRLF, so the ending is added back.
        return String.join("\r\n", lines) + "\r\n";
    }

    /**
     * Success is ignored and failures are only logged. Used where nobody waits for the result, and
     * as the base of LocalDescriptionObserver.
     */
    private static class LoggingSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "Create description failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "Set description failed: " + error);
        }
    }

    /**
     * Sets a created description as the local one, with the setting's codec first, then hands it
     * to the observer.
     */
    private class LocalDescriptionObserver extends LoggingSdpObserver {
        private final MRTCConnectionSdpObserver sdpObserver;
        /**
         * Holds the rewritten description between the create and set callbacks, since onSetSuccess
         * receives no description.
         */
        private SessionDescription localDescription;

        LocalDescriptionObserver(MRTCConnectionSdpObserver sdpObserver) {
            this.sdpObserver = sdpObserver;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            String sdp = sessionDescription.description;
            // With no setting, meaning no media sender was set up, the description is used as
            // created.
            if (setting != null) {
                sdp = preferCodec(sdp, setting.getVideoCodec().name);
            }
            localDescription = new SessionDescription(sessionDescription.type, sdp);
            // Passing this object makes onSetSuccess below fire once the description is applied. A
            // failure in either step is only logged by the base class, and the SDP observer hears
            // nothing.
            peerConnection.setLocalDescription(this, localDescription);
        }

        @Override
        public void onSetSuccess() {
            sdpObserver.onCreateSuccess(localDescription);
        }
    }

    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Dropped once disconnect has begun.
            if (!disconnected) {
                observer.didGenerateICECandidate(candidate);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (disconnected) {
                return;
            }
            // Only these four states are reported, with CLOSED reported as disconnected; any other
            // state raises nothing.
            switch (newState) {
                case CONNECTED:
                    observer.didChangeState(MRTCConnectionState.kMRTCConnectionConnected);
                    break;
                case DISCONNECTED:
                case CLOSED:
                    observer.didChangeState(MRTCConnectionState.kMRTCConnectionDisconnected);
                    break;
                case FAILED:
                    observer.didChangeState(MRTCConnectionState.kMRTCConnectionFailed);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Each remote track is kept by kind for the pull-side switches; if more than one of a
            // kind arrives, the last one wins.
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                remoteVideoTrack = (VideoTrack) track;
                if (remoteVideoSink != null) {
                    remoteVideoTrack.addSink(remoteVideoSink);
                }
            } else if (track instanceof AudioTrack) {
                remoteAudioTrack = (AudioTrack) track;
            }
        }
    };
}
