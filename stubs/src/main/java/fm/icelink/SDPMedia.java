// Stand-in for the maker's peer-link library: an SDP media line (m=).
package fm.icelink;

/** m=&lt;media type&gt; &lt;port&gt; &lt;transport protocol&gt; &lt;formats...&gt; */
public class SDPMedia
{
    private String _mediaType;
    private int _port;
    private String _transportProtocol;
    private String[] _formats;

    public SDPMedia(String mediaType, int port, String transportProtocol, String[] formats)
    {
        _mediaType = mediaType;
        _port = port;
        _transportProtocol = transportProtocol;
        _formats = formats;
    }

    /** Parses the text after "m=". */
    static SDPMedia parse(String text)
    {
        String[] words = text.split(" ");
        String[] formats = new String[words.length - 3];
        System.arraycopy(words, 3, formats, 0, formats.length);
        return new SDPMedia(words[0], Integer.parseInt(words[1]), words[2], formats);
    }

    public String getMediaType()
    {
        return _mediaType;
    }

    /** 0 marks a section the answerer rejected. */
    public int getPort()
    {
        return _port;
    }

    public String getTransportProtocol()
    {
        return _transportProtocol;
    }

    public String[] getFormats()
    {
        return _formats;
    }

    public String toString()
    {
        return "m=" + _mediaType + " " + _port + " " + _transportProtocol + (_formats.length == 0 ? "" : " " + String.join(" ", _formats));
    }
}
