package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * An audio codec, handed in by the library's caller through AudioStream.registerCodec.
 */
public abstract class AudioCodec extends Codec
{
    private int _channels;

    /**
     * Gets the clock rate local audio is captured at.
     */
    public static int getCaptureClockRate()
    {
        // Local audio is always captured at 48000 Hz, stereo.
        return 48000;
    }

    /**
     * Gets the channel count local audio is captured with.
     */
    public static int getCaptureChannels()
    {
        return 2;
    }

    public static String createKey(String encodingName, int clockRate, int channels)
    {
        // For example, createKey("opus", 48000, 2) gives "opus/48000/2".
        return encodingName + "/" + clockRate + "/" + channels;
    }

    void initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate, int channels)
    {
        super.initialize(usage, conference, link, peerId, peerState, encodingName, clockRate);
        _channels = channels;
    }

    public int getChannels()
    {
        return _channels;
    }

    @Override
    public String getKey()
    {
        // Rate and channels are part of the key, so codecs that share a name but differ in either
        // get different keys.
        return createKey(getEncodingName(), getClockRate(), getChannels());
    }

    public abstract byte[] encode(AudioBuffer frame) throws Exception;

    public abstract AudioBuffer decode(byte[] encodedFrame) throws Exception;
}
