/*
 * Subclasses SurfaceViewRenderer, adding nothing beyond a constructor that takes a Context.
 */
package tv.ixtavik.mrtc;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class MRTCRenderView extends SurfaceViewRenderer {

    public MRTCRenderView(Context context) {
        super(context);
    }
}
