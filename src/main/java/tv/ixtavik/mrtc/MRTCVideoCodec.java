package tv.ixtavik.mrtc;

/**
 * A video codec by its SDP name, such as "VP8", "VP9" or "H264".
 */
public class MRTCVideoCodec {

    public final String name;

    public MRTCVideoCodec(String name) {
        this.name = name;
    }
}
