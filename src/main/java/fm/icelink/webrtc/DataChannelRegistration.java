package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

class DataChannelRegistration extends Registration
{
    public DataChannelRegistration()
    {
    }

    /**
     * Builds a fresh codec from the callback, then initializes it with this registration's
     * encoding name and clock rate; a null callback fails here.
     */
    public DataChannelCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception
    {
        // initialize overwrites the usage, link and peer the codec holds, so the callback should
        // return a new codec on each call.
        DataChannelCodec codec = getCreateCodecCallback().invoke();
        codec.initialize(usage, conference, link, peerId, peerState, super.getEncodingName(), super.getClockRate());
        return codec;
    }

    public fm.EmptyFunction<DataChannelCodec> getCreateCodecCallback()
    {
        return _createCodecCallback;
    }

    public void setCreateCodecCallback(fm.EmptyFunction<DataChannelCodec> value)
    {
        _createCodecCallback = value;
    }

    private fm.EmptyFunction<DataChannelCodec> _createCodecCallback;

    /**
     * Data formats have no encoding parameters.
     */
    public String getEncodingParameters()
    {
        return null;
    }

    /**
     * Gets "name/clock", e.g. "google-data/90000".
     */
    public String getKey()
    {
        // Same format as Codec.getKey, so a codec built here reports this registration's key.
        return super.getEncodingName() + "/" + super.getClockRate();
    }
}
