/*
 * Callbacks the signaling socket fires for state changes, remote candidates, failures and closing.
 */
package tv.ixtavik.mrtc;

interface MRTCSocketEvents {

    void didChangeState(MRTCSocketState state);

    void onReceivedCandidate(String sdp, Integer mline, String mid);

    void connectFailWithException(MRTCException mrtcException);

    void disconnectWithReason(String s);
}
