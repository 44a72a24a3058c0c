/*
 * Connection states reported through MRTCConnectionObserver; MRTCPuller acts only on connected and
 * disconnected.
 */
package tv.ixtavik.mrtc;

enum MRTCConnectionState {
    kMRTCConnectionDisconnected,
    kMRTCConnectionConnected,
    kMRTCConnectionFailed,
}
