/*
 * Callback that receives an array of WebRTC StatsReport objects.
 */
package tv.ixtavik.mrtc;

import org.webrtc.StatsReport;

interface MRTCConnectionStatsObserver {

    void onStats(StatsReport[] reports);
}
