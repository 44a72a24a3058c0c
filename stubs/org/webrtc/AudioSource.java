// Stand-in for WebRTC's AudioSource (see README): a plain object, as no microphone is read.
package org.webrtc;

public class AudioSource {

    public void dispose() {
    }
}
