/*
 * Drives MRTCPusher against the local signalling gateway and Robolectric shadow cameras, which
 * setUp installs before each test. The tests cover camera and screen preview sizes, and connecting
 * and stopping a push, including the order of messages in the gateway log. They check the errors
 * reported for a taken stream, a wrong scheme or path, and a missing camera. They also check how
 * pause, mute, bitrate and codec show in the stats, camera switching and the torch, and the call
 * audio mode a pusher sets while it lives.
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.ixtavik.mrtc.TestSupport.await;
import static tv.ixtavik.mrtc.TestSupport.context;
import static tv.ixtavik.mrtc.TestSupport.firstStats;
import static tv.ixtavik.mrtc.TestSupport.nextSample;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import gateway.SignallingGateway;

@RunWith(RobolectricTestRunner.class)
public class MRTCPusherTest {

    private static SignallingGateway gateway;
    /**
     * JUnit makes a new test instance for each test, so recorded lines never carry over between
     * tests.
     */
    private final TestSupport.Events events = new TestSupport.Events();

    @BeforeClass
    public static void startGateway() throws InterruptedException {
        gateway = TestSupport.startGateway();
    }

    @AfterClass
    public static void stopGateway() throws InterruptedException {
        gateway.stop(1000);
    }

    @Before
    public void setUp() {
        TestSupport.addCameras();
    }

    /**
     * The events object is both the pusher's listener and its push listener; this returns once
     * started has been recorded.
     */
    private MRTCPusher connectedPusher(MRTCSetting setting, String stream) throws InterruptedException {
        MRTCPusher pusher = new MRTCPusher(context(), setting, events);
        pusher.startPush("mrtc://127.0.0.1/live/" + stream, events);
        events.await("started");
        return pusher;
    }

    @Test
    public void previewShowsCameraFramesOfTheSettingSize() throws Throwable {
        MRTCSetting setting = MRTCSetting.builder().setResolution("640x480").createSetting();
        MRTCPusher pusher = new MRTCPusher(context(), setting);
        TestSupport.FrameView view = new TestSupport.FrameView();

        pusher.startPreview(view);
        view.awaitFrame("640x480");

        // After stopPreview no frame may reach the view. The size is cleared, time passes through
        // idleFor and a real sleep, and the size must still be unset.
        pusher.stopPreview();
        view.lastFrameSize = null;
        TestSupport.idleFor(1000);
        Thread.sleep(100);
        assertNull(view.lastFrameSize);
        pusher.destory();
    }

    @Test
    public void screenPreviewTakesTheSizeSwapped() throws Throwable {
        MRTCSetting setting = MRTCSetting.builder().setResolution("640x480")
                .setMediaProjection(Activity.RESULT_OK, new Intent()).createSetting();
        MRTCPusher pusher = new MRTCPusher(context(), setting);
        TestSupport.FrameView view = new TestSupport.FrameView();

        pusher.startPreview(view);
        view.awaitFrame("480x640");
        pusher.destory();
    }

    @Test
    public void pushConnectsThroughTheGatewayAndStops() throws Throwable {
        MRTCPusher pusher = connectedPusher(MRTCSetting.builder().createSetting(), "push");
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStateConnected, pusher.getState());
        TestSupport.FrameView view = new TestSupport.FrameView();
        pusher.startPreview(view);
        // A default setting gives 1280x720 frames.
        view.awaitFrame("1280x720");

        // Gateway log lines begin with got or sent followed by the message JSON.
        int publish = indexOf("got {\"cmd\":\"publish\",\"app\":\"live\",\"stream\":\"push\"", 0);
        assertTrue(publish >= 0);
        // Compares the position of the first candidate the gateway got after publish with that of
        // the first publish_result it sent after publish.
        await(() -> indexOf("got {\"cmd\":\"candidate\"", publish) > indexOf("sent {\"cmd\":\"publish_result\"", publish));

        pusher.stopPush();
        events.await("disconnected");
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStateStop, pusher.getState());
        pusher.destory();
    }

    /**
     * Returns the position of the first gateway log line at or after from that starts with prefix,
     * or -1 if there is none.
     */
    private int indexOf(String prefix, int from) {
        for (int i = from; i < gateway.log.size(); i++) {
            if (gateway.log.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pushErrorsReachTheListeners() throws Throwable {
        // first holds live/taken while second, already pushing live/free, tries to take it over.
        MRTCPusher first = connectedPusher(MRTCSetting.builder().createSetting(), "taken");
        events.lines.clear();
        MRTCPusher second = connectedPusher(MRTCSetting.builder().createSetting(), "free");

        // The log size is noted so only lines written after the refused publish are searched.
        int logged = gateway.log.size();
        second.startPush("mrtc://127.0.0.1/live/taken", events);
        events.await("failed 1602 Stream already exist");
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStateFailed, second.getState());
        // No candidate reached the gateway after the refused publish.
        assertEquals(-1, indexOf("got {\"cmd\":\"candidate\"", logged));

        // A scheme other than mrtc gives 3017 and a path without an app and a stream gives 3018;
        // both come on the exception path rather than as failures.
        second.startPush("rtmp://127.0.0.1/live/other", events);
        events.await("exception 3017 Wrong push scheme");
        second.startPush("mrtc://127.0.0.1/other", events);
        events.await("exception 3018 Wrong push path format");

        second.destory();
        first.destory();
    }

    @Test
    public void pushWithNoCameraOnTheSettingSideFails() throws Throwable {
        // Removing every shadow camera leaves nothing to open, and the failure shows up on
        // startPush as 3008.
        ShadowCamera.clearCameraInfo();
        MRTCPusher pusher = new MRTCPusher(context(), MRTCSetting.builder().createSetting(), events);
        pusher.startPreview(new TestSupport.FrameView());
        pusher.startPush("mrtc://127.0.0.1/live/nocamera", events);
        events.await("failed 3008 No available camera");
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStateFailed, pusher.getState());
        pusher.destory();
    }

    @Test
    public void pauseMuteAndBitrateShowInTheStats() throws Throwable {
        MRTCPusher pusher = connectedPusher(MRTCSetting.builder().createSetting(), "controls");
        HashMap<String, String> stats = firstStats(add -> pusher.getStats(add::accept));
        // 2.00Mbps is the rate under the default setting.
        nextSample(stats, "videoBitrate", "2.00Mbps");
        assertEquals("32.00Kbps", stats.get("audioBitrate"));

        pusher.pause();
        pusher.mute();
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStatePause, pusher.getState());
        nextSample(stats, "videoBitrate", "0.00bps");
        assertEquals("0.00bps", stats.get("audioBitrate"));

        pusher.resume();
        pusher.unmute();
        assertEquals(MRTCPusher.MRTCPushState.kMRTCPushStateConnected, pusher.getState());
        nextSample(stats, "videoBitrate", "2.00Mbps");
        assertEquals("32.00Kbps", stats.get("audioBitrate"));

        // 500 kbps becomes a 500000 bps sender cap, which the stats read back as 500.00Kbps.
        pusher.setBitrate(500);
        nextSample(stats, "videoBitrate", "500.00Kbps");
        pusher.destory();
    }

    @Test
    public void switchCameraFlipsTheSideAndFlashLightsTheTorch() throws Throwable {
        MRTCSetting setting = MRTCSetting.builder().createSetting();
        MRTCPusher pusher = new MRTCPusher(context(), setting);
        pusher.startPreview(new TestSupport.FrameView());
        // The default setting opens camera id 1 first; switchCamera clears the setting's front
        // flag and opens camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        pusher.switchCamera();
        assertFalse(setting.getFront());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        pusher.setFlashLight(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        pusher.destory();
    }

    @Test
    public void statsNameTheSettingCodecAndTheCandidateType() throws Throwable {
        // Index 2 of the supported codecs is H264.
        MRTCSetting setting = MRTCSetting.builder().setVideoCodec(MRTCSetting.getSupportVideoCodec()[2]).createSetting();
        MRTCPusher pusher = connectedPusher(setting, "stats");
        HashMap<String, String> stats = firstStats(add -> pusher.getStats(add::accept));
        // Waits for a sample with no video loss before the other keys are read.
        nextSample(stats, "videoPacketsLostRate", "0.0");

        assertEquals("H264", stats.get("videoCodec"));
        assertEquals("2.00Mbps", stats.get("videoBitrate"));
        assertEquals("opus", stats.get("audioCodec"));
        assertEquals("32.00Kbps", stats.get("audioBitrate"));
        assertEquals("0.0", stats.get("audioPacketsLostRate"));
        // A local candidate type fits a peer connection built with no ICE servers.
        assertEquals("local", stats.get("candidateType"));
        pusher.destory();
    }

    @Test
    public void callAudioIsInCommunicationModeWhilePushing() throws Throwable {
        AudioManager audioManager = (AudioManager) context().getSystemService(android.content.Context.AUDIO_SERVICE);
        MRTCPusher pusher = new MRTCPusher(context(), MRTCSetting.builder().createSetting());
        // Constructing the pusher alone switches audio to communication mode with the speaker on,
        // as no wired headset is reported.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        pusher.destory();
        // destory puts back the mode and speaker flag that were in place before.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());

        // With a wired headset reported, the speaker stays off.
        audioManager.setWiredHeadsetOn(true);
        pusher = new MRTCPusher(context(), MRTCSetting.builder().createSetting());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        pusher.destory();
    }
}
