// Stand-in for the maker's peer-link library: a whole SDP message (RFC 4566).
package fm.icelink;

import java.util.ArrayList;

/** Session lines are kept verbatim; each m= line starts a media section. */
public class SDPMessage
{
    private ArrayList<String> _sessionLines = new ArrayList<String>();
    private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    public static SDPMessage parse(String text) throws Exception
    {
        SDPMessage message = new SDPMessage();
        SDPMediaDescription section = null;
        for (String line : text.split("\r?\n"))
        {
            if (line.startsWith("m="))
            {
                section = new SDPMediaDescription(SDPMedia.parse(line.substring(2)));
                message._mediaDescriptions.add(section);
            }
            else if (section == null && !line.isEmpty())
            {
                message._sessionLines.add(line);
            }
            else if (line.startsWith("a="))
            {
                section.addMediaAttribute(SDPAttribute.parse(line.substring(2)));
            }
        }
        return message;
    }

    public SDPMediaDescription[] getMediaDescriptions()
    {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (String line : _sessionLines)
        {
            text.append(line).append("\r\n");
        }
        for (SDPMediaDescription description : _mediaDescriptions)
        {
            text.append(description);
        }
        return text.toString();
    }
}
