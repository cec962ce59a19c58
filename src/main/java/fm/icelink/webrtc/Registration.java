package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A registered codec format: what registrations of every media type share.
 */
abstract class Registration
{
    private String _encodingName;
    private int _clockRate;
    /**
     * Starts at -1, so a registration stays dynamic unless a static payload type is set.
     */
    private int _staticPayloadType = -1;
    /**
     * A plain flag; nothing in this class orders registrations by it.
     */
    private boolean _preferred;

    public String getEncodingName()
    {
        return _encodingName;
    }

    public void setEncodingName(String value)
    {
        _encodingName = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    /**
     * Gets the static payload type, -1 for a dynamic one.
     */
    public int getStaticPayloadType()
    {
        return _staticPayloadType;
    }

    public void setStaticPayloadType(int value)
    {
        _staticPayloadType = value;
    }

    public boolean getPreferred()
    {
        return _preferred;
    }

    public void setPreferred(boolean value)
    {
        _preferred = value;
    }

    /**
     * Builds a fresh codec from the registration's callback and initializes it with its format.
     */
    public abstract Codec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception;

    public abstract String getKey();

    public abstract String getEncodingParameters();
}
