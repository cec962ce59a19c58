// Stand-in for the maker's peer-link library: arguments of a stream's link-up event.
package fm.icelink;

public class StreamLinkUpArgs
{
    private Conference _conference;
    private Link _link;
    private Stream _negotiatedStream;
    private int _streamIndex;

    public StreamLinkUpArgs(Conference conference, Link link, Stream negotiatedStream, int streamIndex)
    {
        _conference = conference;
        _link = link;
        _negotiatedStream = negotiatedStream;
        _streamIndex = streamIndex;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public Link getLink()
    {
        return _link;
    }

    /** The negotiated formats, or null when the peer rejected this stream's section. */
    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }
}
