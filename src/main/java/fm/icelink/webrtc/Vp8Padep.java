package fm.icelink.webrtc;

/** VP8 payload helpers. */
public class Vp8Padep
{
    /** Reads the frame tag (RFC 6386): bit 0 of the first byte is 0 on a key frame. */
    public static boolean isKeyFrame(byte[] encodedFrame)
    {
        // Null or empty input counts as not a key frame.
        return encodedFrame != null && encodedFrame.length > 0 && (encodedFrame[0] & 0x01) == 0;
    }
}
