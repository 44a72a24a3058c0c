/*
 * Checks that the setting builder keeps each value it is given and that the static lists of
 * supported codecs, resolutions and frame rates come out as expected with the shadow cameras
 * installed. Also checks how a malformed or a negative resolution is handled: the first is
 * reported and replaced by the default size, and the second is thrown.
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRTCSettingTest {

    @Test
    public void builderKeepsTheChoicesAndCamerasGiveWhatIsSupported() throws Throwable {
        TestSupport.addCameras();
        MRTCVideoCodec h264 = MRTCSetting.getSupportVideoCodec()[2];
        MRTCSetting setting = MRTCSetting.builder().setVideoCodec(h264).setResolution("640x480")
                .setMaxBitrate(800).setFps(15).setFront(false).createSetting();

        assertEquals("H264", setting.getVideoCodec().name);
        assertEquals(640, (int) setting.getWidth());
        assertEquals(480, (int) setting.getHeight());
        assertEquals(800, (int) setting.getMaxBitrate());
        assertEquals(15, (int) setting.getFps());
        assertFalse(setting.getFront());
        assertFalse(setting.getUseScreenCapture());

        assertEquals("VP8", MRTCSetting.getSupportVideoCodec()[0].name);
        // The supported resolutions are the shadow cameras' sizes, written with spaces around the
        // x.
        assertArrayEquals(new String[]{"320 x 240", "640 x 480"}, MRTCSetting.getSupportResolutions());
        assertEquals(10, (int) MRTCSetting.getSupportFps().getMin());
        assertEquals(30, (int) MRTCSetting.getSupportFps().getMax());
    }

    @Test
    public void resolutionWithoutAnXFallsBackToTheDefaultAndANegativeOneThrows() throws Throwable {
        List<MRTCException> reported = new ArrayList<>();
        // The test object registers itself with the shared center to catch the report. It is
        // removed in finally so the singleton holds nothing afterwards.
        MRTCExceptionCenter.sharedInstance().addObserver(this, reported::add);
        try {
            // A star in place of the x is reported as a config exception, and the setting keeps
            // 1280x720.
            MRTCSetting setting = MRTCSetting.builder().setResolution("1280*720").createSetting();
            assertEquals(1280, (int) setting.getWidth());
            assertEquals(720, (int) setting.getHeight());
            assertEquals(MRTCException.MRTCExceptionType.kMRTCConfigException, reported.get(0).type);

            try {
                // fail throws an AssertionError, which the catch below doesn't take, so the test
                // fails unless createSetting throws an MRTCException.
                MRTCSetting.builder().setResolution("-1x720").createSetting();
                fail();
            } catch (MRTCException e) {
                assertEquals("Wrong video resolition setting!Default video resolution applied", e.exceptionString);
            }
        } finally {
            MRTCExceptionCenter.sharedInstance().removeObserver(this);
        }
    }
}
