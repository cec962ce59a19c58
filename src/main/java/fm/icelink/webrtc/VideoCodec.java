package fm.icelink.webrtc;

/**
 * A video codec, handed in by the library's caller through VideoStream.registerCodec.
 */
public abstract class VideoCodec extends Codec
{
    /**
     * Gets the clock rate of video RTP timestamps.
     */
    public static int getCaptureClockRate()
    {
        // Video RTP timestamps tick at 90 kHz, so at 30 frames per second one frame advances the
        // timestamp by 90000 / 30 = 3000.
        return 90000;
    }

    public abstract byte[] encode(VideoBuffer frame) throws Exception;

    /**
     * Decodes a whole encoded frame; null when there is no output yet.
     */
    public abstract VideoBuffer decode(byte[] encodedFrame) throws Exception;

    /**
     * Package-private entry point that only forwards to decode; a null result passes straight
     * through.
     */
    VideoBuffer decodeInternal(byte[] encodedFrame) throws Exception
    {
        return decode(encodedFrame);
    }

    /**
     * Gets whether the decoder lost its state and needs a keyframe.
     */
    public boolean decoderNeedsKeyFrame()
    {
        // By default this never asks for a keyframe; a codec has to override it to request one.
        return false;
    }
}
