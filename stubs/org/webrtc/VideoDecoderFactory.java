// Stand-in for WebRTC's VideoDecoderFactory (see README): a plain type with no members.
package org.webrtc;

public interface VideoDecoderFactory {
}
