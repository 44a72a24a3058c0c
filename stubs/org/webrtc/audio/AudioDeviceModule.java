// Stand-in for WebRTC's AudioDeviceModule (see README).
package org.webrtc.audio;

public interface AudioDeviceModule {

    void release();
}
