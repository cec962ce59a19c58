// Stand-in for the maker's peer-link library: one SDP media section.
package fm.icelink;

import java.util.ArrayList;

/** Holds the section's m= line and its a= lines; other lines are not kept. */
public class SDPMediaDescription
{
    private SDPMedia _media;
    private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    public SDPMediaDescription(SDPMedia media)
    {
        _media = media;
    }

    /** Null when the section has no media line. */
    public SDPMedia getMedia()
    {
        return _media;
    }

    public SDPAttribute[] getMediaAttributes()
    {
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    public void addMediaAttribute(SDPAttribute attribute)
    {
        _mediaAttributes.add(attribute);
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder();
        if (_media != null)
        {
            text.append(_media).append("\r\n");
        }
        for (SDPAttribute attribute : _mediaAttributes)
        {
            text.append(attribute).append("\r\n");
        }
        return text.toString();
    }
}
