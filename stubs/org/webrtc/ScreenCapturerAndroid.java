// Stand-in for WebRTC's ScreenCapturerAndroid, a device (see README): it hands blank frames of
// the asked size instead of the screen's content.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends BlankFrameCapturer {

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    boolean open() {
        return true;
    }

    @Override
    void close() {
    }
}
