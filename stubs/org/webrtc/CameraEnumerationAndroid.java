// Stand-in for WebRTC's CameraEnumerationAndroid (see README): a camera's capture format.
package org.webrtc;

public class CameraEnumerationAndroid {

    public static class CaptureFormat {

        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        /**
         * Unlike WebRTC's CaptureFormat, this one has no imageFormat, frameSize or equals.
         */
        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }
    }
}
