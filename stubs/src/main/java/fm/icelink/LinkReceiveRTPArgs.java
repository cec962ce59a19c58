// Stand-in for the maker's peer-link library: arguments of a link's RTP receive event.
package fm.icelink;

public class LinkReceiveRTPArgs
{
    private Stream _stream;
    private int _streamIndex;
    private RTPPacket _packet;

    /** @param stream The receiver's own local stream at streamIndex. */
    public LinkReceiveRTPArgs(Stream stream, int streamIndex, RTPPacket packet)
    {
        _stream = stream;
        _streamIndex = streamIndex;
        _packet = packet;
    }

    public Stream getStream()
    {
        return _stream;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    public RTPPacket getPacket()
    {
        return _packet;
    }
}
