// Stand-in for the maker's peer-link library: an SDP ssrc attribute (RFC 5576).
package fm.icelink;

/** a=ssrc:&lt;ssrc&gt; &lt;attribute name&gt;[:&lt;attribute value&gt;] */
public class SDPSsrcAttribute extends SDPAttribute
{
    private long _synchronizationSource;
    private String _attributeName;
    private String _attributeValue;

    public SDPSsrcAttribute(long synchronizationSource, String attributeName, String attributeValue)
    {
        super("ssrc", null);
        _synchronizationSource = synchronizationSource;
        _attributeName = attributeName;
        _attributeValue = attributeValue;
    }

    static SDPSsrcAttribute parseValue(String value)
    {
        String[] words = value.split(" ", 2);
        String[] parts = words[1].split(":", 2);
        return new SDPSsrcAttribute(Long.parseLong(words[0]), parts[0], parts.length > 1 ? parts[1] : null);
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public String getAttributeName()
    {
        return _attributeName;
    }

    public String getAttributeValue()
    {
        return _attributeValue;
    }

    public String getValue()
    {
        return _synchronizationSource + " " + _attributeName + (_attributeValue == null ? "" : ":" + _attributeValue);
    }
}
