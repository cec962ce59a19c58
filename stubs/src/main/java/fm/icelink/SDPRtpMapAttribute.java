// Stand-in for the maker's peer-link library: an SDP rtpmap attribute.
package fm.icelink;

/** a=rtpmap:&lt;payload type&gt; &lt;encoding name&gt;/&lt;clock rate&gt;[/&lt;encoding parameters&gt;] */
public class SDPRtpMapAttribute extends SDPAttribute
{
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        super("rtpmap", null);
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    static SDPRtpMapAttribute parseValue(String value)
    {
        String[] words = value.split(" ", 2);
        String[] parts = words[1].split("/", 3);
        return new SDPRtpMapAttribute(Integer.parseInt(words[0]), parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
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

    public String getValue()
    {
        return _payloadType + " " + _encodingName + "/" + _clockRate + (_encodingParameters == null ? "" : "/" + _encodingParameters);
    }
}
