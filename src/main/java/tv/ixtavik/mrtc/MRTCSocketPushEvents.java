/*
 * Adds the callback that receives the server's SDP answer when publishing.
 */
package tv.ixtavik.mrtc;

interface MRTCSocketPushEvents extends MRTCSocketEvents {

    void onReceivedAnswer(String sdp);


}
