// Stand-in for WebRTC's SoftwareVideoDecoderFactory (see README): a plain object.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
