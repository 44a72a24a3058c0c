/*
 * Reply to a signalling request with a result code and description; MRTCPuller treats 1000 as
 * success.
 */
package tv.ixtavik.mrtc;

interface MRTCMessageCallback {

    void onCallback(Integer code, String desc);
}
