// Stand-in for WebRTC's Camera1Capturer, a device (see README): it opens the named camera and
// reports to its events handler, but hands blank frames instead of the camera's pictures.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Capturer extends BlankFrameCapturer implements CameraVideoCapturer {

    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private Camera camera;
    private boolean firstFrameReported;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    boolean open() {
        eventsHandler.onCameraOpening(cameraName);
        try {
            camera = Camera.open(Camera1Enumerator.cameraIndex(cameraName));
        } catch (RuntimeException e) {
            eventsHandler.onCameraError(String.valueOf(e.getMessage()));
            return false;
        }
        firstFrameReported = false;
        return true;
    }

    @Override
    void close() {
        camera.release();
        camera = null;
        eventsHandler.onCameraClosed();
    }

    @Override
    void onFrameDelivered() {
        if (!firstFrameReported) {
            firstFrameReported = true;
            eventsHandler.onFirstFrameAvailable();
        }
    }

    /**
     * Switches at once to the first camera facing the other way, capturing or not; WebRTC's
     * CameraCapturer takes the next device in the list on its camera thread and fails when the
     * camera isn't running.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        boolean front = enumerator.isFrontFacing(cameraName);
        for (String deviceName : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(deviceName) != front) {
                boolean wasCapturing = capturing;
                stop();
                cameraName = deviceName;
                if (wasCapturing) {
                    startCapture(width, height, framerate);
                }
                switchEventsHandler.onCameraSwitchDone(!front);
                return;
            }
        }
        switchEventsHandler.onCameraSwitchError("No camera faces the other way");
    }

    public void setFlashLight(boolean flashLight) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
