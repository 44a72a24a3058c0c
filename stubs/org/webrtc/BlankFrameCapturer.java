// Part of the WebRTC stand-in (see README): what the camera and screen capturers share. While
// capturing it hands blank frames of the asked size, at the asked rate, on the helper's thread.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

abstract class BlankFrameCapturer implements VideoCapturer {

    private Handler handler;
    private CapturerObserver observer;
    protected int width;
    protected int height;
    protected int framerate;
    protected volatile boolean capturing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!capturing) {
                return;
            }
            observer.onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(width, height), 0, SystemClock.elapsedRealtimeNanos()));
            onFrameDelivered();
            handler.postDelayed(this, 1000 / Math.max(framerate, 1));
        }
    };

    /** Opens the device; false when it can't be had. */
    abstract boolean open();

    abstract void close();

    void onFrameDelivered() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        handler = surfaceTextureHelper.getHandler();
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        stop();
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (open()) {
            capturing = true;
            handler.post(tick);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        stop();
    }

    @Override
    public void dispose() {
        stop();
    }

    void stop() {
        if (capturing) {
            capturing = false;
            handler.removeCallbacks(tick);
            close();
        }
    }
}
