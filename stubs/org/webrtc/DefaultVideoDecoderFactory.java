// Stand-in for WebRTC's DefaultVideoDecoderFactory (see README): a plain object.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
