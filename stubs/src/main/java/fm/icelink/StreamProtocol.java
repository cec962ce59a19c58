// Stand-in for the maker's peer-link library: the transport protocol of a stream.
package fm.icelink;

public enum StreamProtocol
{
    Rtp
}
