// Stand-in for WebRTC's VideoSink (see README).
package org.webrtc;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
