package tv.ixtavik.mrtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoFrame;

/** What the tests share: the cameras, a view that notes its frames, and waiting on the main Looper. */
class TestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Camera 0 faces back, camera 1 front; each has Robolectric's default formats. */
    static void addCameras() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1, info);
        }
    }

    /** Runs the main Looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An MRTCRenderView that notes the size of the last frame it got. */
    static class FrameView extends MRTCRenderView {
        volatile String lastFrameSize;

        FrameView() {
            super(context());
        }

        @Override
        public void onFrame(VideoFrame frame) {
            super.onFrame(frame);
            lastFrameSize = frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight();
        }
    }
}
