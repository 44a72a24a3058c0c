/*
 * Listener that MRTCExceptionCenter calls with each broadcast exception.
 */
package tv.ixtavik.mrtc;

interface MRTCExceptionObserverEvents {

    void onReceivedException(MRTCException e);
}
