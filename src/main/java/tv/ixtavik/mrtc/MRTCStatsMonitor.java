/*
 * Polls a connection's WebRTC statistics once a second and turns each batch of legacy StatsReport
 * objects into a string map of codec, bitrate, packet-loss rate and local candidate type.
 * startMonitor posts a runnable that asks the connection for stats and reposts itself; the stats
 * callback parses the reports into statsMap and then passes that same map to the observer. Parsing
 * keeps the last counters and timestamp for each media type, so ticks after the first report rates
 * over the interval rather than running totals. selectedPairID carries state from googComponent
 * reports to googCandidatePair reports.
 */
package tv.ixtavik.mrtc;

import android.os.Handler;

import java.util.HashMap;

import org.webrtc.StatsReport;

class MRTCStatsMonitor {
    /**
     * Receives the monitor's own statsMap object, which is reused and updated on every tick.
     */
    interface MRTCStatsMonitorObserver {
        void onStats(HashMap<String, String> statsMap);
    }

    /**
     * Decides which SSRC reports are parsed: kPusherMonitor reads only ids containing "send", and
     * kPullerMonitor reads only ids containing "recv".
     */
    enum MRTCStatsMonitorType {
        kPusherMonitor,
        kPullerMonitor,
    }

    private final MRTCStatsMonitorType type;
    private final MRTCConnection connection;

    private Handler handler;

    private Runnable runnable;

    private HashMap<String, String> statsMap;

    /**
     * Set from the googComponent report and matched against googCandidatePair ids. A pair listed
     * before its component in a batch is matched against the id from the previous tick.
     */
    private String selectedPairID;

    /**
     * The counters below stay null until the first report of that media type. They are
     * only unboxed once the matching timestamp is non-zero, and the timestamp is stored together
     * with them.
     */
    private double lastVideoTimestamp;
    private Integer lastVideoPackets;
    private Integer lastVideoLostPackets;
    private Long lastVideoBytes;

    private double lastAudioTimestamp;
    private Integer lastAudioPackets;
    private Integer lastAudioLostPackets;
    private Long lastAudioBytes;

    MRTCStatsMonitor(MRTCStatsMonitorType type, MRTCConnection connection) {
        this.connection = connection;
        this.type = type;
    }


    /**
     * stopMonitor runs first so that a restart does not leave the old runnable reposting. statsMap
     * is replaced, but the last* counters are not reset. new Handler() binds to the calling
     * thread's Looper, so this must be called on a thread that has one.
     */
    void startMonitor(final MRTCStatsMonitorObserver observer) {
        stopMonitor();
        statsMap = new HashMap<>();
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                MRTCStatsMonitor.this.connection.getStats(new MRTCConnectionStatsObserver() {
                    @Override
                    public void onStats(StatsReport[] reports) {
                        parseStatsReports(reports);
                        if (observer != null) {
                            observer.onStats(statsMap);
                        }
                    }
                });
                // Reposts one second later without waiting for the getStats callback, so requests
                // keep a fixed cadence.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);
    }


    /**
     * Only removes pending posts. statsMap keeps its last values, and a getStats request already
     * made is not cancelled.
     */
    void stopMonitor() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }


    /**
     * Returns null before the first startMonitor call; otherwise returns the live map, not a
     * snapshot.
     */
    HashMap<String, String> getStatsMap() {
        return statsMap;
    }


    // Private

    private void parseStatsReports(StatsReport[] reports) {
        for (StatsReport report : reports) {
            String reportType = report.type;
            if (reportType.equals("ssrc") && report.id.contains("ssrc")) {
                if (this.type == MRTCStatsMonitorType.kPusherMonitor && report.id.contains("send")) {
                    parseSendSsrcStatsReport(report);
                }
                if (this.type == MRTCStatsMonitorType.kPullerMonitor && report.id.contains("recv")) {
                    parseRecvSsrcStatsReport(report);
                }
            } else if (reportType.equals("googComponent")) {
                // Only the first selectedCandidatePairId value in the report is used.
                for (StatsReport.Value statValue : report.values) {
                    if (statValue.name.equals("selectedCandidatePairId")) {
                        selectedPairID = statValue.value;
                        break;
                    }
                }
            } else if (reportType.equals("googCandidatePair")) {
                // The result is written under "candidateType" and keeps its old value on ticks
                // where the selected pair is not found.
                if (selectedPairID != null && selectedPairID.equals(report.id)) {
                    for (StatsReport.Value statValue : report.values) {
                        if (statValue.name.equals("googLocalCandidateType")) {
                            statsMap.put("candidateType", statValue.value);
                        }
                    }
                }
            }
        }
    }


    /**
     * Tells video from audio by which field is present: googFrameRateSent marks video and
     * audioInputLevel marks audio. The first match decides, and reports with neither field are
     * ignored.
     */
    private void parseSendSsrcStatsReport(StatsReport report) {
        for (StatsReport.Value statValue : report.values) {
            if (statValue.name.equals("googFrameRateSent")) {
                parseSendStatsReport(report, "video");
                break;
            }
            if (statValue.name.equals("audioInputLevel")) {
                parseSendStatsReport(report, "audio");
                break;
            }
        }

    }


    /**
     * Receive-side counterpart: googFrameWidthReceived marks video and audioOutputLevel marks
     * audio.
     */
    private void parseRecvSsrcStatsReport(StatsReport report) {
        for (StatsReport.Value statValue : report.values) {
            if (statValue.name.equals("googFrameWidthReceived")) {
                parseRecvStatsReport(report, "video");
                break;
            }
            if (statValue.name.equals("audioOutputLevel")) {
                parseRecvStatsReport(report, "audio");
                break;

            }
        }
    }


    /**
     * Computes loss rate and bitrate from cumulative counters. Example: the previous video report
     * had timestamp 1000 and 500000 bytes, and this one has 2000 and 625000. The span is 1 s, the
     * difference is 125000 bytes, so the bitrate is 1000000 bps, shown as "1000.00Kbps".
     */
    private void parseSendStatsReport(StatsReport report, String mediaType) {
        Integer sentPackets = 0;
        Integer lostPackets = 0;
        Long bytes = 0L;

        // Produces keys such as "videoCodec", "videoBitrate" and "videoPacketsLostRate".
        String codecKey = String.format("%sCodec", mediaType);
        String bitrateKey = String.format("%sBitrate", mediaType);
        String packetsLostKey = String.format("%sPacketsLostRate", mediaType);

        double lastTimeStamp = 0;
        Integer lastPackets = 0;
        Long lastBytes = 0L;
        Integer lastLostPackets = 0;
        // Any type other than "video" reads the audio fields, but the write-back below stores
        // state only for exactly "video" or "audio".
        if (mediaType.equals("video")) {
            lastTimeStamp = lastVideoTimestamp;
            lastPackets = lastVideoPackets;
            lastLostPackets = lastVideoLostPackets;
            lastBytes = lastVideoBytes;
        } else {
            lastTimeStamp = lastAudioTimestamp;
            lastPackets = lastAudioPackets;
            lastLostPackets = lastAudioLostPackets;
            lastBytes = lastAudioBytes;
        }

        for (StatsReport.Value statValue : report.values) {
            if (statValue.name.equals("googCodecName")) {
                statsMap.put(codecKey, statValue.value);
            } else if (statValue.name.equals("packetsSent")) {
                sentPackets = Integer.valueOf(statValue.value);
            } else if (statValue.name.equals("packetsLost")) {
                lostPackets = Integer.valueOf(statValue.value);
            } else if (statValue.name.equals("bytesSent")) {
                bytes = Long.valueOf(statValue.value);
            }
        }

        Float lostRate = 0.0f;
        Long bitrate = 0L;
        // On the first report of a media type there is no earlier timestamp. Loss is then
        // cumulative lost/sent, and bitrate is total bytes times 8, not a per-second value.
        if (lastTimeStamp != 0) {
            // Treats timestamps as milliseconds, so the span is in seconds.
            double packetTimeSpan = (report.timestamp - lastTimeStamp) / 1000;
            Integer packetDiff = sentPackets - lastPackets;
            Integer lostPacketDiff = lostPackets - lastLostPackets;
            // This is float division, so unchanged packet counts give 0/0, which is NaN and is
            // stored as the string "NaN". A zero denominator with nonzero loss gives Infinity
            // rather than an exception.
            lostRate = lostPacketDiff.floatValue() / packetDiff.floatValue();

            Long bytesDiff = bytes - lastBytes;
            // The byte difference times 8 is divided by the span as a double, and the result is
            // truncated toward zero by the long cast.
            bitrate = (long) ((bytesDiff * 8) / packetTimeSpan);
        } else {
            lostRate = lostPackets.floatValue() / sentPackets.floatValue();
            bitrate = bytes * 8;
        }

        statsMap.put(packetsLostKey, lostRate.toString());
        statsMap.put(bitrateKey, this.bitrateString(bitrate));

        // Saves this report's counters so the next tick can compute differences.
        if (mediaType.equals("video")) {
            lastVideoTimestamp = report.timestamp;
            lastVideoPackets = sentPackets;
            lastVideoLostPackets = lostPackets;
            lastVideoBytes = bytes;
        } else if (mediaType.equals("audio")) {
            lastAudioTimestamp = report.timestamp;
            lastAudioPackets = sentPackets;
            lastAudioLostPackets = lostPackets;
            lastAudioBytes = bytes;
        }
    }


    /**
     * Mirrors the send path using packetsReceived and bytesReceived. It shares the same last*
     * fields, so each instance should parse one direction only, as its type ensures.
     */
    private void parseRecvStatsReport(StatsReport report, String mediaType) {
        Integer recvPackets = 0;
        Integer lostPackets = 0;
        Long bytes = 0L;

        String codecKey = String.format("%sCodec", mediaType);
        String bitrateKey = String.format("%sBitrate", mediaType);
        String packetsLostKey = String.format("%sPacketsLostRate", mediaType);

        double lastTimeStamp = 0;
        Integer lastPackets = 0;
        Integer lastLostPackets = 0;
        Long lastBytes = 0L;
        if (mediaType.equals("video")) {
            lastTimeStamp = lastVideoTimestamp;
            lastPackets = lastVideoPackets;
            lastLostPackets = lastVideoLostPackets;
            lastBytes = lastVideoBytes;
        } else {
            lastTimeStamp = lastAudioTimestamp;
            lastPackets = lastAudioPackets;
            lastLostPackets = lastAudioLostPackets;
            lastBytes = lastAudioBytes;
        }

        for (StatsReport.Value statValue : report.values) {
            if (statValue.name.equals("googCodecName")) {
                statsMap.put(codecKey, statValue.value);
            } else if (statValue.name.equals("packetsReceived")) {
                recvPackets = Integer.valueOf(statValue.value);
            } else if (statValue.name.equals("packetsLost")) {
                lostPackets = Integer.valueOf(statValue.value);
            } else if (statValue.name.equals("bytesReceived")) {
                bytes = Long.valueOf(statValue.value);
            }
        }

        Float lostRate = 0.0f;
        Long bitrate = 0L;
        if (lastTimeStamp != 0) {
            double packetTimeSpan = (report.timestamp - lastTimeStamp) / 1000;
            Integer packetDiff = recvPackets - lastPackets;
            Integer lostPacketDiff = lostPackets - lastLostPackets;
            lostRate = lostPacketDiff.floatValue() / packetDiff.floatValue();

            Long bytesDiff = bytes - lastBytes;
            bitrate = (long) ((bytesDiff * 8) / packetTimeSpan);
        } else {
            lostRate = lostPackets.floatValue() / recvPackets.floatValue();
            bitrate = bytes * 8;
        }

        statsMap.put(packetsLostKey, lostRate.toString());
        statsMap.put(bitrateKey, this.bitrateString(bitrate));

        if (mediaType.equals("video")) {
            lastVideoTimestamp = report.timestamp;
            lastVideoPackets = recvPackets;
            lastVideoLostPackets = lostPackets;
            lastVideoBytes = bytes;
        } else if (mediaType.equals("audio")) {
            lastAudioTimestamp = report.timestamp;
            lastAudioPackets = recvPackets;
            lastAudioLostPackets = lostPackets;
            lastAudioBytes = bytes;
        }
    }


    /**
     * The thresholds are strict. Exactly 1000000 gives "1000.00Kbps", 1500 gives "1.50Kbps" and
     * 800 gives "800.00bps". String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    private String bitrateString(Long bitrate) {
        if (bitrate > 1000000) {
            return String.format("%.2fMbps", bitrate.floatValue() * 0.000001);
        } else if (bitrate > 1000) {
            return String.format("%.2fKbps", bitrate.floatValue() * 0.001);
        } else {
            return String.format("%.2fbps", bitrate.floatValue());
        }
    }
}
