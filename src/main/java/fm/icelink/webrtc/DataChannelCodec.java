package fm.icelink.webrtc;

/**
 * A data-channel codec: turns messages into bytes and back.
 */
public abstract class DataChannelCodec extends Codec
{
    /**
     * decode must undo encode so that a sent message arrives unchanged.
     */
    public abstract byte[] encode(String data) throws Exception;

    public abstract String decode(byte[] encodedFrame) throws Exception;
}
