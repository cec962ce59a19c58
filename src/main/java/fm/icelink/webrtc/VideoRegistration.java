package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

class VideoRegistration extends Registration
{
    private EmptyFunction<VideoCodec> _createCodecCallback;

    public EmptyFunction<VideoCodec> getCreateCodecCallback()
    {
        return _createCodecCallback;
    }

    public void setCreateCodecCallback(EmptyFunction<VideoCodec> value)
    {
        _createCodecCallback = value;
    }

    /**
     * Builds a fresh codec from the callback and initializes it with this registration's encoding
     * name and clock rate.
     */
    public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception
    {
        // Each call builds a new codec, so every caller gets its own instance. A null callback
        // throws here.
        VideoCodec codec = getCreateCodecCallback().invoke();
        codec.initialize(usage, conference, link, peerId, peerState, super.getEncodingName(), super.getClockRate());
        return codec;
    }

    /**
     * Gets the key, e.g. "VP8/90000".
     */
    public String getKey()
    {
        // Two registrations with the same name and clock rate give the same key.
        return super.getEncodingName() + "/" + super.getClockRate();
    }

    /**
     * Video formats have no encoding parameters.
     */
    public String getEncodingParameters()
    {
        // Always null, whatever was registered.
        return null;
    }
}
