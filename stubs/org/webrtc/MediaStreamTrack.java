// Stand-in for WebRTC's MediaStreamTrack (see README). With no network, a track counts the bytes
// it would carry: its rate over the time it was enabled.
package org.webrtc;

import android.os.SystemClock;

public class MediaStreamTrack {

    private final String id;
    private boolean enabled = true;
    private int rateBps;
    private long bytes;
    private long since = SystemClock.elapsedRealtime();

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    public synchronized boolean setEnabled(boolean enable) {
        settle();
        enabled = enable;
        return true;
    }

    public void dispose() {
    }

    synchronized void setRate(int bitsPerSecond) {
        settle();
        rateBps = bitsPerSecond;
    }

    synchronized long bytes() {
        settle();
        return bytes;
    }

    private void settle() {
        long now = SystemClock.elapsedRealtime();
        if (enabled) {
            bytes += (long) rateBps * (now - since) / 8000;
        }
        since = now;
    }
}
