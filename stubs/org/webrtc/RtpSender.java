// Stand-in for WebRTC's RtpSender (see README): its track is counted at the max bitrate of its
// encoding, or at DEFAULT_BITRATE_BPS while none is set.
package org.webrtc;

import java.util.List;

public class RtpSender {

    static final int DEFAULT_BITRATE_BPS = 32000;

    private final MediaStreamTrack track;
    final List<String> streamIds;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
        track.setRate(bitrate());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        track.setRate(bitrate());
        return true;
    }

    int bitrate() {
        Integer maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return maxBitrateBps != null ? maxBitrateBps : DEFAULT_BITRATE_BPS;
    }
}
