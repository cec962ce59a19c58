// Stand-in for the maker's peer-link library: arguments of a stream's link-down event.
package fm.icelink;

public class StreamLinkDownArgs
{
    private Link _link;

    public StreamLinkDownArgs(Link link)
    {
        _link = link;
    }

    public Link getLink()
    {
        return _link;
    }
}
