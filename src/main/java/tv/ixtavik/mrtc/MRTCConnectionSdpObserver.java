/*
 * Callback that receives a session description once its creation succeeds, such as an answer.
 */
package tv.ixtavik.mrtc;

import org.webrtc.SessionDescription;

interface MRTCConnectionSdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);
}
