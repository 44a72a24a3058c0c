// Stand-in for WebRTC's VideoEncoderFactory (see README): a plain type with no members.
package org.webrtc;

public interface VideoEncoderFactory {
}
