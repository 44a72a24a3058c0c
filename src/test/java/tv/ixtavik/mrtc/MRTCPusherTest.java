package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static tv.ixtavik.mrtc.TestSupport.addCameras;
import static tv.ixtavik.mrtc.TestSupport.await;
import static tv.ixtavik.mrtc.TestSupport.context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRTCPusherTest {

    @Before
    public void setUp() {
        addCameras();
    }

    @Test
    public void previewShowsCameraFramesOfTheSettingSize() throws Throwable {
        MRTCSetting setting = MRTCSetting.builder().setResolution("640x480").createSetting();
        MRTCPusher pusher = new MRTCPusher(context(), setting);
        TestSupport.FrameView view = new TestSupport.FrameView();

        pusher.startPreview(view);
        await(() -> "640x480".equals(view.lastFrameSize));

        pusher.stopPreview();
        pusher.destory();
    }
}
