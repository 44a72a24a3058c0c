// Stand-in for WebRTC's MediaConstraints (see README): a plain object.
package org.webrtc;

public class MediaConstraints {
}
