/*
 * Runs pullers against a local signalling gateway that is started once for the class, with a
 * pusher publishing the stream first when a test needs one. The tests cover playing a stream into
 * a view and pulling again after a stop, the failure for a stream nobody publishes, the publisher
 * leaving, and how pause and mute show in the received stats. Any pusher still alive is destroyed
 * after each test, so the next test starts with no publisher.
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static tv.ixtavik.mrtc.TestSupport.await;
import static tv.ixtavik.mrtc.TestSupport.context;
import static tv.ixtavik.mrtc.TestSupport.firstStats;
import static tv.ixtavik.mrtc.TestSupport.nextSample;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.SignallingGateway;

@RunWith(RobolectricTestRunner.class)
public class MRTCPullerTest {

    private static SignallingGateway gateway;
    /**
     * Push events are recorded apart from pull events, so waiting for the push's started line
     * can't be satisfied by the puller's.
     */
    private final TestSupport.Events pushEvents = new TestSupport.Events();
    private final TestSupport.Events events = new TestSupport.Events();
    private MRTCPusher pusher;

    @BeforeClass
    public static void startGateway() throws InterruptedException {
        gateway = TestSupport.startGateway();
    }

    @AfterClass
    public static void stopGateway() throws InterruptedException {
        gateway.stop(1000);
    }

    /** A 640x480 push at 1500 kbps on live/<stream>, its preview running before the push starts. */
    private void push(String stream) throws Throwable {
        TestSupport.addCameras();
        pusher = new MRTCPusher(context(), MRTCSetting.builder().setResolution("640x480").setMaxBitrate(1500).createSetting());
        TestSupport.FrameView preview = new TestSupport.FrameView();
        pusher.startPreview(preview);
        preview.awaitFrame("640x480");
        pusher.startPush("mrtc://127.0.0.1/live/" + stream, pushEvents);
        pushEvents.await("started");
    }

    @After
    public void tearDown() {
        // Null when the test pushed nothing or already destroyed the pusher itself.
        if (pusher != null) {
            pusher.destory();
        }
    }

    @Test
    public void pullPlaysAPushedStreamIntoTheView() throws Throwable {
        push("play");
        MRTCPuller puller = new MRTCPuller(context(), events);
        AudioManager audioManager = (AudioManager) context().getSystemService(android.content.Context.AUDIO_SERVICE);
        // With both a pusher and a puller alive, call audio is in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        TestSupport.FrameView view = new TestSupport.FrameView();

        puller.startPull("mrtc://127.0.0.1/live/play", view, events);
        events.await("started");
        assertEquals(MRTCPuller.MRTCPullState.kMRTCPullStateConnected, puller.getState());
        // Pulled frames carry the 640x480 size the push was set up with.
        await(() -> "640x480".equals(view.lastFrameSize));

        puller.stopPull();
        events.await("disconnected");
        assertEquals(MRTCPuller.MRTCPullState.kMRTCPullStateStop, puller.getState());

        // Cleared so the next wait needs a fresh started line. The second start on the same
        // puller, this time with a null view, must connect too.
        events.lines.clear();
        puller.startPull("mrtc://127.0.0.1/live/play", null, events);
        events.await("started");
        puller.stopPull();
    }

    @Test
    public void pullOfAnUnpublishedStreamFails() throws Throwable {
        AudioManager audioManager = (AudioManager) context().getSystemService(android.content.Context.AUDIO_SERVICE);
        MRTCPuller puller = new MRTCPuller(context(), events);
        puller.startPull("mrtc://127.0.0.1/live/nobody", null, events);
        // The gateway's 1603 reply reaches the listener with its message, and the puller ends in
        // the failed state.
        events.await("failed 1603 Stream not exist");
        assertEquals(MRTCPuller.MRTCPullState.kMRTCPullStateFailed, puller.getState());
        // After the failed pull the audio mode is back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        // Again on the same puller, with no listener: the failure reaches nobody and throws nothing.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on other threads are collected here; the previous handler is
        // restored in finally so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            puller.startPull("mrtc://127.0.0.1/live/nobody", null, null);
            await(() -> puller.getState() == MRTCPuller.MRTCPullState.kMRTCPullStateFailed);
            // The extra wait gives late callbacks on other threads time to run before the list is
            // checked.
            Thread.sleep(200);
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void publisherLeavingReachesThePlayersListener() throws Throwable {
        push("leaving");
        MRTCPuller puller = new MRTCPuller(context(), events);
        puller.startPull("mrtc://127.0.0.1/live/leaving", null, events);
        events.await("started");

        pusher.destory();
        // Nulled so tearDown doesn't destroy the pusher a second time.
        pusher = null;
        // The puller's listener gets exception 2015 once its publisher is gone.
        events.await("exception 2015");
        puller.stopPull();
    }

    @Test
    public void pauseAndMuteStopTheReceivedBytes() throws Throwable {
        push("controls");
        MRTCPuller puller = new MRTCPuller(context(), events);
        puller.startPull("mrtc://127.0.0.1/live/controls", null, events);
        events.await("started");
        // The keys other than videoBitrate are read from the same map once nextSample has seen the
        // expected value.
        HashMap<String, String> stats = firstStats(add -> puller.getStats(add::accept));
        // 1.50Mbps matches the 1500 kbps cap the pusher was built with.
        nextSample(stats, "videoBitrate", "1.50Mbps");
        assertEquals("32.00Kbps", stats.get("audioBitrate"));
        // The push setting named no codec, and VP8 is what arrives.
        assertEquals("VP8", stats.get("videoCodec"));

        puller.pause();
        puller.mute();
        assertEquals(MRTCPuller.MRTCPullState.kMRTCPullStataPaused, puller.getState());
        // With the pull paused and muted, both received rates fall to 0.00bps.
        nextSample(stats, "videoBitrate", "0.00bps");
        assertEquals("0.00bps", stats.get("audioBitrate"));

        puller.resume();
        puller.unmute();
        assertEquals(MRTCPuller.MRTCPullState.kMRTCPullStateConnected, puller.getState());
        nextSample(stats, "videoBitrate", "1.50Mbps");
        assertEquals("32.00Kbps", stats.get("audioBitrate"));
        puller.stopPull();
    }
}
