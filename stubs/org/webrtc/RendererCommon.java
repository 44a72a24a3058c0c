// Stand-in for WebRTC's RendererCommon (see README): only the events type that init names.
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }
}
