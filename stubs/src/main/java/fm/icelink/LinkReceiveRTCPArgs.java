// Stand-in for the maker's peer-link library: arguments of a link's RTCP receive event.
package fm.icelink;

public class LinkReceiveRTCPArgs
{
    private Stream _stream;
    private int _streamIndex;
    private RTCPPacket[] _packets;

    /** @param stream The receiver's own local stream at streamIndex. */
    public LinkReceiveRTCPArgs(Stream stream, int streamIndex, RTCPPacket[] packets)
    {
        _stream = stream;
        _streamIndex = streamIndex;
        _packets = packets;
    }

    public Stream getStream()
    {
        return _stream;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }
}
