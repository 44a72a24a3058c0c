package tv.ixtavik.mrtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoFrame;

import gateway.SignallingGateway;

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

    /** The gateway on port 80 of this machine, where mrtc://127.0.0.1/... leads. */
    static SignallingGateway startGateway() throws InterruptedException {
        return SignallingGateway.start(80, 1000);
    }

    /** The stats map, once getStats has a first sample; later samples update it in place. */
    static HashMap<String, String> firstStats(Consumer<Consumer<HashMap<String, String>>> getStats) throws InterruptedException {
        List<HashMap<String, String>> stats = new CopyOnWriteArrayList<>();
        await(() -> {
            getStats.accept(stats::add);
            return !stats.isEmpty();
        });
        return stats.get(0);
    }

    /** Advances the clock one stats interval and waits for the key to show the value. */
    static void nextSample(HashMap<String, String> stats, String key, String value) throws InterruptedException {
        idleFor(1000);
        await(() -> value.equals(stats.get(key)));
    }

    /** Notes each push or pull event, and each exception, as a line. */
    static class Events implements MRTCPusher.MRTCPushEvents, MRTCPuller.MRTCPullEvents,
            MRTCPusher.MRTCPushExceptionEvents, MRTCPuller.MRTCPullExceptionEvents {
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void MRTCPusherDidStartPush() {
            lines.add("started");
        }

        @Override
        public void MRTCPusherDisconnected() {
            lines.add("disconnected");
        }

        @Override
        public void MRTCPusherPushFailed(MRTCException exception) {
            lines.add("failed " + exception.code + " " + exception.exceptionString);
        }

        @Override
        public void MRTCPullerDidStartPull() {
            lines.add("started");
        }

        @Override
        public void MRTCPullerDisconnected() {
            lines.add("disconnected");
        }

        @Override
        public void MRTCPullerPullFailed(MRTCException exception) {
            lines.add("failed " + exception.code + " " + exception.exceptionString);
        }

        @Override
        public void onMRTCPushException(MRTCException exception) {
            lines.add("exception " + exception.code + " " + exception.exceptionString);
        }

        @Override
        public void onMRTCPullException(MRTCException exception) {
            lines.add("exception " + exception.code + " " + exception.exceptionString);
        }

        void await(String linePrefix) throws InterruptedException {
            TestSupport.await(() -> lines.stream().anyMatch(line -> line.startsWith(linePrefix)));
        }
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

        /** Waits for a frame of the size, letting the clock run on so that a capturer keeps ticking. */
        void awaitFrame(String size) throws InterruptedException {
            TestSupport.await(() -> {
                idleFor(100);
                return size.equals(lastFrameSize);
            });
        }
    }
}
