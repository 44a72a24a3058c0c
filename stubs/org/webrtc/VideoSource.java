// Stand-in for WebRTC's VideoSource (see README): it hands captured frames to the enabled tracks
// made from it and remembers the size of the last one.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame.Buffer lastBuffer;

    private final CapturerObserver capturerObserver = frame -> {
        lastBuffer = frame.getBuffer();
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    VideoFrame.Buffer lastBuffer() {
        return lastBuffer;
    }
}
