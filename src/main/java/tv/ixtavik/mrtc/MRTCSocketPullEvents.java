/*
 * Adds the callback that receives the server's SDP offer when playing.
 */
package tv.ixtavik.mrtc;

interface MRTCSocketPullEvents extends MRTCSocketEvents {

    void onReceivedOffer(String sdp);

}
