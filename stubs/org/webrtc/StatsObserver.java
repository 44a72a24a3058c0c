// Stand-in for WebRTC's StatsObserver (see README).
package org.webrtc;

public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
