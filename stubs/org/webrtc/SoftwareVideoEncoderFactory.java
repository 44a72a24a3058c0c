// Stand-in for WebRTC's SoftwareVideoEncoderFactory (see README): a plain object.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
