package fm.icelink.webrtc;

/**
 * Whether a codec instance encodes or decodes.
 */
public enum CodecUsage
{
    /**
     * Each codec instance is built for one of these and keeps it from initialize.
     */
    Encoder, Decoder
}
