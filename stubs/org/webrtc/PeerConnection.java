// Stand-in for WebRTC's PeerConnection, part of the media engine (see README). It sends nothing:
// it writes and reads a plain SDP, one section per track, each with its mid, its direction and a
// b=AS line with its sending rate in kbps; it gathers one host candidate on 127.0.0.1 per section
// once the local description is set, and is ICE connected once both descriptions are set and a
// remote candidate was added. Its stats count each track's bytes at its rate over the time it was
// enabled: a sender's max bitrate, a received track's b=AS.
package org.webrtc;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeerConnection {

    /**
     * Lacks the library's CHECKING and COMPLETED states: here the state goes from NEW straight to
     * CONNECTED.
     */
    public enum IceConnectionState {
        NEW,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        CLOSED,
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String CRLF = "\r\n";
    private static final int PACKET_BYTES = 1200;
    private static final List<String> DIRECTIONS = Arrays.asList("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive");

    /** One m= section of a description. */
    private static class Section {
        String kind;
        String payloadType;
        String mid;
        String direction = "a=sendrecv";
        int kbps;
        String codec = "";
        int width;
        int height;
        final List<String> lines = new ArrayList<>();
    }

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<Section> receiverSections = new ArrayList<>();
    private List<Section> localSections;
    private List<Section> remoteSections;
    private boolean remoteCandidateAdded;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (int i = 0; i < senders.size(); i++) {
            RtpSender sender = senders.get(i);
            boolean video = sender.track() instanceof VideoTrack;
            // Every section is offered sendonly, where the library offers sendrecv for an added
            // track, and b=AS is the sender's bitrate in kbps, the default 32000 bps giving
            // b=AS:32.
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102" : "m=audio 9 UDP/TLS/RTP/SAVPF 111").append(CRLF)
                    .append("c=IN IP4 0.0.0.0").append(CRLF)
                    .append("b=AS:").append(sender.bitrate() / 1000).append(CRLF)
                    .append("a=mid:").append(i).append(CRLF)
                    .append("a=sendonly").append(CRLF)
                    .append("a=msid:").append(sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0))
                    .append(' ').append(sender.track().id()).append(CRLF);
            if (video) {
                sdp.append("a=rtpmap:96 VP8/90000").append(CRLF)
                        .append("a=rtpmap:98 VP9/90000").append(CRLF)
                        .append("a=rtpmap:102 H264/90000").append(CRLF);
                // The frame size comes from the source's last captured frame; with none captured
                // yet the line is left out, and the answering side later shows no blank frame for
                // this track.
                VideoFrame.Buffer buffer = ((VideoTrack) sender.track()).source().lastBuffer();
                if (buffer != null) {
                    sdp.append("a=framesize:96 ").append(buffer.getWidth()).append('-').append(buffer.getHeight()).append(CRLF);
                }
            } else {
                sdp.append("a=rtpmap:111 opus/48000/2").append(CRLF);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Answers the remote offer section by section, with each direction reversed. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteSections == null) {
            sdpObserver.onCreateFailure("No remote offer");
            return;
        }
        StringBuilder sdp = header();
        for (Section section : remoteSections) {
            for (String line : section.lines) {
                if (line.startsWith("a=msid:") || line.startsWith("a=framesize:")) {
                    continue;
                }
                if (line.startsWith("b=AS:")) {
                    line = "b=AS:0";
                } else if (line.equals("a=sendonly")) {
                    line = "a=recvonly";
                } else if (line.equals("a=recvonly")) {
                    line = "a=sendonly";
                }
                sdp.append(line).append(CRLF);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> sections = parse(sdp.description);
        if (sections == null) {
            sdpObserver.onSetFailure("Unreadable description");
            return;
        }
        localSections = sections;
        sdpObserver.onSetSuccess();
        for (int i = 0; i < sections.size(); i++) {
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
        }
        checkConnected();
    }

    /** Announces a received track for each section that the remote side sends. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> sections = parse(sdp.description);
        if (sections == null) {
            sdpObserver.onSetFailure("Unreadable description");
            return;
        }
        remoteSections = sections;
        sdpObserver.onSetSuccess();
        for (Section section : sections) {
            if (section.direction.equals("a=sendonly") || section.direction.equals("a=sendrecv")) {
                MediaStreamTrack track = section.kind.equals("video") ? new VideoTrack(section.mid, null) : new AudioTrack(section.mid);
                track.setRate(section.kbps * 1000);
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.add(receiver);
                receiverSections.add(section);
                observer.onAddTrack(receiver, new MediaStream[0]);
            }
        }
        checkConnected();
    }

    /**
     * Any candidate counts, its content unread, and true comes back even with no remote
     * description set, which the library refuses.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidateAdded = true;
        checkConnected();
        return true;
    }

    /**
     * The track argument is ignored: every sender and receiver is reported, where the library
     * narrows the report to that track.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        double now = SystemClock.elapsedRealtime();
        List<StatsReport> reports = new ArrayList<>();
        for (int i = 0; i < senders.size(); i++) {
            MediaStreamTrack sent = senders.get(i).track();
            String codec = localSections != null && i < localSections.size() ? localSections.get(i).codec : "";
            reports.add(ssrcReport("ssrc_" + (1000 + i) + "_send", now, sent, codec, "Sent", sent instanceof VideoTrack
                    ? new StatsReport.Value("googFrameRateSent", String.valueOf(((VideoTrack) sent).frameRate()))
                    : new StatsReport.Value("audioInputLevel", "0")));
        }
        for (int i = 0; i < receivers.size(); i++) {
            MediaStreamTrack received = receivers.get(i).track();
            Section section = receiverSections.get(i);
            reports.add(ssrcReport("ssrc_" + (2000 + i) + "_recv", now, received, section.codec, "Received", received instanceof VideoTrack
                    ? new StatsReport.Value("googFrameWidthReceived", String.valueOf(section.width))
                    : new StatsReport.Value("audioOutputLevel", "0")));
        }
        if (iceConnectionState == IceConnectionState.CONNECTED) {
            reports.add(new StatsReport("Channel-audio-1", "googComponent", now,
                    new StatsReport.Value[]{new StatsReport.Value("selectedCandidatePairId", "Conn-audio-1-0")}));
            reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", now,
                    new StatsReport.Value[]{new StatsReport.Value("googLocalCandidateType", "local")}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public void close() {
        if (iceConnectionState != IceConnectionState.CLOSED) {
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
        for (RtpReceiver receiver : receivers) {
            receiver.track().dispose();
        }
        senders.clear();
        receivers.clear();
        receiverSections.clear();
    }

    /** Once connected, each received video shows a first blank frame of the size its sender announced. */
    private void checkConnected() {
        if (localSections == null || remoteSections == null || !remoteCandidateAdded || iceConnectionState != IceConnectionState.NEW) {
            return;
        }
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        // Only sinks added by now, as in onAddTrack, get this one frame, and only on an enabled
        // track.
        for (int i = 0; i < receivers.size(); i++) {
            Section section = receiverSections.get(i);
            if (receivers.get(i).track() instanceof VideoTrack && section.width > 0) {
                ((VideoTrack) receivers.get(i).track()).deliver(new VideoFrame(JavaI420Buffer.allocate(section.width, section.height), 0, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /**
     * Packets are bytes over 1200 rounded up, 2500 bytes giving 3, and packetsLost is always 0.
     */
    private static StatsReport ssrcReport(String id, double timestamp, MediaStreamTrack track, String codec, String direction, StatsReport.Value kindValue) {
        long bytes = track.bytes();
        return new StatsReport(id, "ssrc", timestamp, new StatsReport.Value[]{
                kindValue,
                new StatsReport.Value("googCodecName", codec),
                new StatsReport.Value("packets" + direction, String.valueOf((bytes + PACKET_BYTES - 1) / PACKET_BYTES)),
                new StatsReport.Value("packetsLost", "0"),
                new StatsReport.Value("bytes" + direction, String.valueOf(bytes)),
        });
    }

    private static StringBuilder header() {
        return new StringBuilder("v=0").append(CRLF)
                .append("o=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1").append(CRLF)
                .append("s=-").append(CRLF)
                .append("t=0 0").append(CRLF);
    }

    /** The sections of a description, or null when it has none or can't be read. */
    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        try {
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] fields = line.split(" ");
                    section = new Section();
                    section.kind = fields[0].substring(2);
                    section.payloadType = fields.length > 3 ? fields[3] : "";
                    sections.add(section);
                }
                if (section == null) {
                    continue;
                }
                section.lines.add(line);
                if (line.startsWith("a=mid:")) {
                    section.mid = line.substring(6);
                } else if (line.startsWith("b=AS:")) {
                    section.kbps = Integer.parseInt(line.substring(5));
                } else if (DIRECTIONS.contains(line)) {
                    section.direction = line;
                } else if (line.startsWith("a=rtpmap:" + section.payloadType + " ")) {
                    // Only the rtpmap of the first payload type in the m= line names the codec: 96
                    // in an offered video section gives VP8.
                    section.codec = line.substring(line.indexOf(' ') + 1).split("/")[0];
                } else if (line.startsWith("a=framesize:")) {
                    String[] size = line.substring(line.indexOf(' ') + 1).split("-");
                    section.width = Integer.parseInt(size[0]);
                    section.height = Integer.parseInt(size[1]);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return sections.isEmpty() ? null : sections;
    }
}
