// Stand-in for WebRTC's SurfaceViewRenderer, a renderer (see README): it takes frames once
// initialised and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {
    }

    public void clearImage() {
    }

    /**
     * Drops each frame, where the library's renderer draws it.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
