/*
 * Process-wide broadcaster of MRTCException values. Owners register one observer each through
 * addObserver, and removeObserver takes the entry away again. Each addException or
 * addExceptionMessage call delivers the exception synchronously to every registered observer, on
 * the calling thread.
 */
package tv.ixtavik.mrtc;

import java.util.HashMap;

class MRTCExceptionCenter {

    private static final MRTCExceptionCenter instance = new MRTCExceptionCenter();
    /**
     * Keyed by the owner's hashCode, so each owner holds at most one observer: registering again
     * replaces it, and owners with equal hash codes share one slot.
     */
    private HashMap<Integer, MRTCExceptionObserverEvents> observerMap;

    private MRTCExceptionCenter() {
        configuration();
    }

    private void configuration() {
        this.observerMap = new HashMap<>();
    }

    static MRTCExceptionCenter sharedInstance() {
        return instance;
    }

    void addObserver(Object owner, MRTCExceptionObserverEvents event) {
        int key = owner.hashCode();
        this.observerMap.put(key,event);
    }

    void removeObserver(Object object) {
        int key = object.hashCode();
        observerMap.remove(key);
    }

    void addExceptionMessage(MRTCException.MRTCExceptionType exceptionType, String exceptionString, Integer code) {
        
        if (this.observerMap.size() > 0) {

            // The exception is built only when someone is listening, and every observer receives
            // the same instance.
            MRTCException exception = new MRTCException(exceptionType, exceptionString, code);

            for (Integer key : this.observerMap.keySet()) {
                MRTCExceptionObserverEvents e = this.observerMap.get(key);

                if (e != null) {
                    e.onReceivedException(exception);
                }
            }
        }
    }

    void addException(MRTCException exception) {

        if (this.observerMap.size() > 0) {

            for (Integer key : this.observerMap.keySet()) {
                 MRTCExceptionObserverEvents e = this.observerMap.get(key);
                 e.onReceivedException(exception);
            }
        }
    }
}
