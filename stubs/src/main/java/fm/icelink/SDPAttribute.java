// Stand-in for the maker's peer-link library: an SDP attribute line (a=name or a=name:value).
package fm.icelink;

/** Subclasses compose their value from their own fields by overriding getValue. */
public class SDPAttribute
{
    private String _name;
    private String _value;

    public SDPAttribute(String name, String value)
    {
        _name = name;
        _value = value;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }

    public String toString()
    {
        String value = getValue();
        return "a=" + getName() + (value == null ? "" : ":" + value);
    }

    /** Parses the text after "a=" into the subclass its name calls for. */
    static SDPAttribute parse(String text)
    {
        int colon = text.indexOf(':');
        String name = colon < 0 ? text : text.substring(0, colon);
        String value = colon < 0 ? null : text.substring(colon + 1);
        if (name.equals("rtpmap"))
        {
            return SDPRtpMapAttribute.parseValue(value);
        }
        if (name.equals("ssrc"))
        {
            return SDPSsrcAttribute.parseValue(value);
        }
        return new SDPAttribute(name, value);
    }
}
