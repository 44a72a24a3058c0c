/*
 * Error value holding a category, a text message and a numeric code; because it extends Throwable,
 * it can also be thrown.
 */
package tv.ixtavik.mrtc;

public class MRTCException extends Throwable {

    public final MRTCExceptionType type;
    public final String exceptionString;
    /**
     * A numeric code, for example 2015 when the puller reports a socket disconnect reason.
     */
    public final Integer code;

    public enum MRTCExceptionType {
        kMRTCSystemException,
        kMRTCSignalingException,
        kMRTCStreamException,
        kMRTCConfigException,
    }

    public MRTCException(MRTCExceptionType exceptionType, String exceptionString, Integer code) {
        this.type = exceptionType;
        this.exceptionString = exceptionString;
        this.code = code;
    }
}
