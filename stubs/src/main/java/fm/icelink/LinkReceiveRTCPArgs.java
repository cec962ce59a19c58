// Stand-in for the maker's peer-link library: arguments of a link's RTCP receive event.
package fm.icelink;

public class LinkReceiveRTCPArgs
{
    private Stream _stream;
    private RTCPPacket[] _packets;

    /** @param stream The receiver's own local stream at the sender's stream index. */
    public LinkReceiveRTCPArgs(Stream stream, RTCPPacket[] packets)
    {
        _stream = stream;
        _packets = packets;
    }

    public Stream getStream()
    {
        return _stream;
    }

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }
}
