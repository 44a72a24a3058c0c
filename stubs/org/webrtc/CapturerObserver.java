// Stand-in for WebRTC's CapturerObserver (see README): where a capturer hands its frames.
package org.webrtc;

public interface CapturerObserver {

    void onFrameCaptured(VideoFrame frame);
}
