// Stand-in for WebRTC's VideoTrack (see README): while enabled it hands each frame to its sinks.
package org.webrtc;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;
    private final long created = SystemClock.elapsedRealtime();
    private volatile long frames;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    @Override
    public void dispose() {
        if (source != null) {
            source.removeTrack(this);
        }
        sinks.clear();
    }

    VideoSource source() {
        return source;
    }

    /** Frames per second handed on since the track was made. */
    long frameRate() {
        return frames * 1000 / Math.max(SystemClock.elapsedRealtime() - created, 1);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        frames++;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
