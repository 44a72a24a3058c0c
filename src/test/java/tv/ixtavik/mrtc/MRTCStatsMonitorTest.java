/*
 * Checks the figures MRTCStatsMonitor writes to its stats map by feeding it hand-built ssrc
 * reports through a connection whose getStats answers at once with the next field. Each test
 * starts a monitor on a first report, then swaps in another report and moves the main Looper's
 * clock 1000 ms so the monitor samples again. The expected strings fix totals on the first sample,
 * rates over the interval after it, the unit thresholds, and byte counts past the int range.
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static tv.ixtavik.mrtc.TestSupport.idleFor;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class MRTCStatsMonitorTest {

    private StatsReport[] next;
    /**
     * getStats calls onStats synchronously with next, so whatever next holds when the clock moves
     * is the sample the monitor takes.
     */
    private final MRTCConnection connection = new MRTCConnection(PeerConnectionFactory.builder().createPeerConnectionFactory(),
            Executors.newSingleThreadExecutor(), null) {
        @Override
        void getStats(MRTCConnectionStatsObserver statsObserver) {
            statsObserver.onStats(next);
        }
    };

    /**
     * direction ("Sent" or "Received") completes the packet and byte value names; timestamp is in
     * milliseconds, since the expected rates divide by the gap between two timestamps.
     */
    private static StatsReport ssrc(String id, double timestamp, String kind, String direction, int packets, int lost, long bytes) {
        return new StatsReport(id, "ssrc", timestamp, new StatsReport.Value[]{
                new StatsReport.Value(kind, "0"),
                new StatsReport.Value("googCodecName", "VP8"),
                new StatsReport.Value("packets" + direction, String.valueOf(packets)),
                new StatsReport.Value("packetsLost", String.valueOf(lost)),
                new StatsReport.Value("bytes" + direction, String.valueOf(bytes))});
    }

    /** A monitor started on its first report, which it has already taken in. */
    private MRTCStatsMonitor started(MRTCStatsMonitor.MRTCStatsMonitorType type, StatsReport first) {
        MRTCStatsMonitor monitor = new MRTCStatsMonitor(type, connection);
        next = new StatsReport[]{first};
        monitor.startMonitor(null);
        // Running the Looper without moving the clock lets what startMonitor posted take in the
        // first report before the test reads the map.
        idleFor(0);
        return monitor;
    }

    private HashMap<String, String> sample(MRTCStatsMonitor monitor, StatsReport report) {
        next = new StatsReport[]{report};
        idleFor(1000);
        return monitor.getStatsMap();
    }

    @Test
    public void firstSampleGivesTotalsAndLaterOnesTheRateOverTheInterval() {
        MRTCStatsMonitor monitor = started(MRTCStatsMonitor.MRTCStatsMonitorType.kPusherMonitor,
                ssrc("ssrc_1_send", 5000, "googFrameRateSent", "Sent", 100, 10, 1000));
        // First sample gives totals: 10 lost of 100 packets gives 0.1, and 1000 bytes are 8000
        // bits, shown as 8.00Kbps.
        assertEquals("0.1", monitor.getStatsMap().get("videoPacketsLostRate"));
        assertEquals("8.00Kbps", monitor.getStatsMap().get("videoBitrate"));
        assertEquals("VP8", monitor.getStatsMap().get("videoCodec"));

        HashMap<String, String> stats = sample(monitor, ssrc("ssrc_1_send", 7000, "googFrameRateSent", "Sent", 300, 60, 126000));
        // Measured against the first report: 50 lost of 200 new packets gives 0.25, and 125000 new
        // bytes over the 2000 ms between timestamps give 500,000 bps.
        assertEquals("0.25", stats.get("videoPacketsLostRate"));
        assertEquals("500.00Kbps", stats.get("videoBitrate"));

        // An audio report on a new ssrc counts as its own first sample (100 bytes as 800 bps),
        // while the video bitrate keeps its last value.
        stats = sample(monitor, ssrc("ssrc_2_send", 7000, "audioInputLevel", "Sent", 10, 0, 100));
        assertEquals("800.00bps", stats.get("audioBitrate"));
        assertEquals("500.00Kbps", stats.get("videoBitrate"));
        monitor.stopMonitor();
    }

    @Test
    public void bitrateUnitsChangeOnlyAboveAThousandAndAMillion() {
        MRTCStatsMonitor monitor = started(MRTCStatsMonitor.MRTCStatsMonitorType.kPullerMonitor,
                ssrc("ssrc_3_recv", 1000, "googFrameWidthReceived", "Received", 0, 0, 0));

        // With samples 1000 ms apart: 125 bytes is 1000 bps and stays bps; 126 bytes is 1008 bps,
        // shown as 1.01Kbps; 125000 bytes is exactly 1,000,000 bps and stays Kbps; 125001 bytes
        // gives 1.00Mbps.
        assertEquals("1000.00bps", sample(monitor, ssrc("ssrc_3_recv", 2000, "googFrameWidthReceived", "Received", 1, 0, 125)).get("videoBitrate"));
        assertEquals("1.01Kbps", sample(monitor, ssrc("ssrc_3_recv", 3000, "googFrameWidthReceived", "Received", 2, 0, 251)).get("videoBitrate"));
        assertEquals("1000.00Kbps", sample(monitor, ssrc("ssrc_3_recv", 4000, "googFrameWidthReceived", "Received", 3, 0, 125251)).get("videoBitrate"));
        assertEquals("1.00Mbps", sample(monitor, ssrc("ssrc_3_recv", 5000, "googFrameWidthReceived", "Received", 4, 0, 250252)).get("videoBitrate"));
        monitor.stopMonitor();
    }

    @Test
    public void byteCountsPastTwoGigabytesKeepTheirRate() {
        assertRateOverTwoGigabytes(MRTCStatsMonitor.MRTCStatsMonitorType.kPusherMonitor, "ssrc_4_send", "googFrameRateSent", "Sent");
        assertRateOverTwoGigabytes(MRTCStatsMonitor.MRTCStatsMonitorType.kPullerMonitor, "ssrc_4_recv", "googFrameWidthReceived", "Received");
    }

    private void assertRateOverTwoGigabytes(MRTCStatsMonitor.MRTCStatsMonitorType type, String id, String kind, String direction) {
        // 3,000,000,000 bytes exceeds an int; the first sample's 24,000,000,000 bits stay in Mbps,
        // and 250000 more bytes over one second give 2.00Mbps.
        MRTCStatsMonitor monitor = started(type, ssrc(id, 1000, kind, direction, 1, 0, 3000000000L));
        assertEquals("24000.00Mbps", monitor.getStatsMap().get("videoBitrate"));
        assertEquals("2.00Mbps", sample(monitor, ssrc(id, 2000, kind, direction, 2, 0, 3000250000L)).get("videoBitrate"));
        monitor.stopMonitor();
    }
}
