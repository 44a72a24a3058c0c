// Stand-in for WebRTC's Camera1Enumerator (see README): lists and describes the cameras that
// android.hardware.Camera reports. Frame rates are in frames per 1000 seconds, as Camera gives them.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator {

    private final boolean captureToTexture;

    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i + ", Facing " + (cameraInfo(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return cameraInfo(cameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        ArrayList<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Camera camera = Camera.open(cameraIndex(deviceName));
        try {
            Camera.Parameters parameters = camera.getParameters();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // One format for each size and frame-rate range, whereas WebRTC's enumerator gives
                // one per size with the last range only, and returns an empty list rather than
                // throwing when the camera won't open.
                for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                    formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                            range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
                }
            }
        } finally {
            camera.release();
        }
        return formats;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }

    static int cameraIndex(String deviceName) {
        return Integer.parseInt(deviceName.split("[ ,]+")[1]);
    }

    private static Camera.CameraInfo cameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
