/*
 * Holds the video options for one session (codec, resolution, bitrate, frame rate, camera side,
 * hardware acceleration and screen capture) and reports what the device can offer. Values are
 * collected in the nested Builder, which starts from fixed defaults. createSetting hands them to
 * the private constructor, which parses the resolution string into width and height and rejects
 * negative sizes. The static getters fill shared lists of codecs and camera resolutions, plus a
 * frame-rate range, on first use and reuse them on later calls.
 */
package tv.ixtavik.mrtc;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;

public class MRTCSetting {
    private MRTCVideoCodec videoCodec;
    /**
     * Kept exactly as given, even when resolutionParse fell back to 1280x720, so it can disagree
     * with width and height.
     */
    private String resolution;
    private Integer width;
    private Integer height;
    private Integer maxBitrate;
    private Integer fps;
    private Boolean front;
    private Boolean hardwareAcceleration;
    private Boolean useScreenCapture;
    private int mediaProjectionPermissionResultCode;
    private Intent mediaProjectionPermissionResultData;

    /**
     * Static caches shared by every instance; they are filled lazily by the getters below and
     * never cleared.
     */
    private static final ArrayList<MRTCVideoCodec> supportVideoCodecs = new ArrayList<>();
    private static final ArrayList<String> supportVideoResolutions = new ArrayList<>();
    /**
     * Null until initDevicesFormatInfos has run once.
     */
    private static MRTCFpsRange fpsRange;

    private MRTCSetting(MRTCVideoCodec videoCodec, String resolution, Integer maxBitrate, Integer fps,
                        Boolean front,
                        Boolean hardwareAcceleration,
                        Boolean useScreenCapture,
                        int mediaProjectionPermissionResultCode,
                        Intent mediaProjectionPermissionResultData) throws MRTCException {
        // Must run before the check below, because it is what assigns the width and height fields
        // that the check reads.
        resolutionParse(resolution);
        //resolution not supported, throw error
        if (width < 0 || height < 0) {
            MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException,
                    "Wrong video resolition setting!Default video resolution applied",0);
            throw exception;
        }

        this.resolution = resolution;
        this.videoCodec = videoCodec;
        this.maxBitrate = maxBitrate;
        this.fps = fps;
        this.front = front;
        this.hardwareAcceleration = hardwareAcceleration;
        this.useScreenCapture = useScreenCapture;
        this.mediaProjectionPermissionResultCode = mediaProjectionPermissionResultCode;
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public MRTCVideoCodec getVideoCodec() {
        return this.videoCodec;
    }

    public String getResolution() {
        return this.resolution;
    }

    public Integer getWidth() {
        return this.width;
    }

    public Integer getHeight() {
        return this.height;
    }

    /**
     * Package-private, so code in this package can change the bitrate after the setting has been
     * built.
     */
    void setMaxBitrate(Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public Integer getMaxBitrate() {
        return this.maxBitrate;
    }

    public Integer getFps() {
        return fps;
    }

    /**
     * Package-private like setMaxBitrate, so the camera side can be changed after build.
     */
    void setFront(Boolean front) {
        this.front = front;
    }

    public Boolean getFront() {
        return front;
    }

    public Boolean getHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public Boolean getUseScreenCapture() {
        return useScreenCapture;
    }

    public int getMediaProjectionPermissionResultCode() {
        return mediaProjectionPermissionResultCode;
    }

    public Intent getMediaProjectionPermissionResultData() {
        return mediaProjectionPermissionResultData;
    }

    /**
     * The list is filled only on the first call. VP8 ends up at index 0, which makes it the
     * Builder's default codec. toArray returns a new array each time, so callers cannot alter the
     * cache through it.
     */
    public static MRTCVideoCodec[] getSupportVideoCodec() {
        if (supportVideoCodecs.size() == 0) {
            String[] codecNames = {"VP8", "VP9", "H264"};

            for (String codecName : codecNames) {
                MRTCVideoCodec videoCodec = new MRTCVideoCodec(codecName);
                supportVideoCodecs.add(videoCodec);

            }
        }
        return supportVideoCodecs.toArray(new MRTCVideoCodec[0]);

    }

    /**
     * If no camera reports any format, the list stays empty, and every call enumerates the cameras
     * again.
     */
    public static String[] getSupportResolutions() {
        if (supportVideoResolutions.size() == 0) {
            initDevicesFormatInfos();

        }
        return supportVideoResolutions.toArray(new String[0]);
    }

    /**
     * A range of 0 to 0 means no camera formats were found.
     */
    public static MRTCFpsRange getSupportFps() {
        if (fpsRange == null) {
            initDevicesFormatInfos();

        }
        return fpsRange;
    }

    /**
     * Minimum and maximum frame rates in whole frames per second, taken across every format of
     * every camera.
     */
    public static class MRTCFpsRange {
        private Integer min;
        private Integer max;

        MRTCFpsRange(Integer min, Integer max) {
            this.max = max;
            this.min = min;
        }

        public Integer getMin() {
            return min;
        }

        public Integer getMax() {
            return max;
        }
    }

    /**
     * Walks every Camera1 device and each of its capture formats. It gathers distinct "W x H"
     * strings in a set, so a size offered by two cameras is listed once, and tracks the lowest and
     * highest frame rates seen.
     */
    private static void initDevicesFormatInfos() {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        String[] deviceNames = enumerator.getDeviceNames();
        HashSet<String> resolutionSet = new HashSet<>();
        Integer fpsMin = null;
        Integer fpsMax = 0;
        for (String deviceName : deviceNames) {
            List<CameraEnumerationAndroid.CaptureFormat> captureFormats = enumerator.getSupportedFormats(deviceName);
            for (CameraEnumerationAndroid.CaptureFormat captureFormat : captureFormats) {
                // The " x " separator matches the comparator's split below and is also accepted by
                // resolutionParse, because that method splits on x and trims the parts.
                String resolution = captureFormat.width + " x " + captureFormat.height;
                resolutionSet.add(resolution);
                // CaptureFormat frame rates are scaled by 1000, so 15000 becomes 15; integer
                // division truncates, so 29970 becomes 29.
                if (fpsMin == null || (captureFormat.framerate.min / 1000) < fpsMin) {
                    fpsMin = captureFormat.framerate.min / 1000;
                }
                if ((captureFormat.framerate.max / 1000) > fpsMax) {
                    fpsMax = captureFormat.framerate.max / 1000;
                }
            }
        }
        // Both lazy getters can call this method. The guard stops a call from getSupportFps after
        // the list is filled from adding every resolution a second time.
        if (supportVideoResolutions.size() == 0) {
            ArrayList<String> resolutionList = new ArrayList<>(resolutionSet);

            // Orders by width, then by height: "1280 x 720", "640 x 480" and "640 x 360" sort to
            // 640 x 360, 640 x 480, 1280 x 720.
            Collections.sort(resolutionList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] size1 = o1.split(" x ");
                    String[] size2 = o2.split(" x ");
                    Integer width1 = Integer.valueOf(size1[0]);
                    Integer width2 = Integer.valueOf(size2[0]);
                    Integer height1 = Integer.valueOf(size1[1]);
                    Integer height2 = Integer.valueOf(size2[1]);
                    if (width1.equals(width2)) {
                        return (height1 - height2);
                    } else {
                        return (width1 - width2);
                    }
                }
            });


            supportVideoResolutions.addAll(resolutionList);
        }


        // With no cameras, fpsMin stays null and fpsMax stays 0, giving a range of 0 to 0.
        fpsRange = new MRTCFpsRange(fpsMin == null ? 0 : fpsMin, fpsMax);
    }

    /**
     * Mutable collector whose setters return this for chaining. Only createSetting validates
     * anything, through the MRTCSetting constructor.
     */
    public static class Builder {
        //param need to be set
        private MRTCVideoCodec videoCodec;
        private String resolution;
        private Integer width;
        private Integer height;
        private Integer maxBitrate;
        private Integer fps;
        private Boolean front;
        private Boolean hardwareAcceleration;
        private Boolean useScreenCapture;
        private Intent mediaProjectionPermissionResultData;
        private int mediaProjectionPermissionResultCode;

        private Builder() {
            //set default value for param
            videoCodec = getSupportVideoCodec()[0];
            // Parsed like any user value, so it yields 1280 and 720.
            resolution = "1280x720";
            width = 1280;
            height = 720;
            maxBitrate = 2000;
            fps = 25;
            front = true;
            hardwareAcceleration = true;
            useScreenCapture = false;
        }

        public Builder setVideoCodec(MRTCVideoCodec videoCodec) {
            this.videoCodec = videoCodec;
            return this;
        }

        public Builder setResolution(String resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder setMaxBitrate(Integer maxBitrate) {
            this.maxBitrate = maxBitrate;
            return this;
        }

        public Builder setFps(Integer fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFront(Boolean front) {
            this.front = front;
            return this;
        }

        public Builder setHardwareAcceleration(Boolean hardwareAcceleration) {
            this.hardwareAcceleration = hardwareAcceleration;
            return this;
        }

        /**
         * Passing a non-null Intent here is the only way to switch on screen capture, because the
         * Builder has no setter for useScreenCapture.
         */
        public Builder setMediaProjection(int mediaProjectionPermissionResultCode, Intent mediaProjectionPermissionResultData) {
            this.mediaProjectionPermissionResultCode = mediaProjectionPermissionResultCode;
            this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
            return this;
        }

        public MRTCSetting createSetting() throws MRTCException {
            // Screen capture is switched on only when the projection Intent is non-null; otherwise
            // the default false stays.
            if (mediaProjectionPermissionResultData != null)
                useScreenCapture = true;
            return new MRTCSetting(videoCodec, resolution, maxBitrate, fps, front, hardwareAcceleration, useScreenCapture,mediaProjectionPermissionResultCode,mediaProjectionPermissionResultData);
        }
    }



    /**
     * Splits on runs of lowercase x and trims each part: "1280x720" and "1280 x 720" both give
     * 1280 by 720. "1280X720" has no lowercase x, yields one part, and falls to the else branch.
     */
    private void resolutionParse(String resolution) {
        String[] widthAndHeight = resolution.split("[x]+");
        if (widthAndHeight.length == 2) {
            this.width = Integer.parseInt(widthAndHeight[0].trim());
            this.height = Integer.parseInt(widthAndHeight[1].trim());
        } else {
            // A malformed string is reported to the shared exception center rather than thrown,
            // and 1280x720 is used.
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCConfigException, "Wrong video resolition setting!Default video resolution applied",0);
            this.width = 1280;
            this.height = 720;
        }
    }

    /**
     * Compares the codec name, the parsed width and height, bitrate, fps, camera side, hardware
     * acceleration and screen capture. The resolution string and projection fields are not
     * compared, so "1280x720" and "1280 x 720" count as equal. Only bitrate and fps may be null
     * here; the other fields are dereferenced directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MRTCSetting) {
            MRTCSetting other = (MRTCSetting) obj;
            if (this.videoCodec.name == other.videoCodec.name &&
                    this.width.equals(other.width) &&
                    this.height.equals(other.height) &&
                    Objects.equals(this.maxBitrate, other.maxBitrate) &&
                    Objects.equals(this.fps, other.fps) &&
                    this.front.equals(other.front) &&
                    this.hardwareAcceleration.equals(other.hardwareAcceleration) &&
                    this.useScreenCapture.equals(other.useScreenCapture))
                return true;
        }
        return false;
    }

}
