// Stand-in for the maker's peer-link library: one payload format of a stream.
package fm.icelink;

/** A payload type of -1 means dynamic: the offer picks one from 96 up. */
public class StreamFormat
{
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public int getPayloadType()
    {
        return _payloadType;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public String getEncodingParameters()
    {
        return _encodingParameters;
    }
}
