// Stand-in for the maker's peer-link library: the media kind of a stream.
package fm.icelink;

public enum StreamType
{
    Audio, Video, Application
}
