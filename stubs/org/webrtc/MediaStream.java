// Stand-in for WebRTC's MediaStream (see README): a plain type with no members.
package org.webrtc;

public class MediaStream {
}
