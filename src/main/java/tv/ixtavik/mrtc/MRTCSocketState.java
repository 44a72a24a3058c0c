/*
 * States MRTCSocket passes to didChangeState as the socket connects, opens, fails or closes.
 */
package tv.ixtavik.mrtc;

enum MRTCSocketState {
    kMRTCSocketStateClosed,
    kMRTCSocketConnecting,
    kMRTCSocketStateOpen,
    kMRTCSocketStateFailed
}
