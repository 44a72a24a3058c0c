/*
 * Callbacks an MRTCConnection uses to report new local ICE candidates and state changes.
 */
package tv.ixtavik.mrtc;

import org.webrtc.IceCandidate;

interface MRTCConnectionObserver {

    void didGenerateICECandidate(IceCandidate candidate);
    void didChangeState(MRTCConnectionState state);
}
