// Stand-in for the maker's peer-link library: arguments of a stream's link-init event.
package fm.icelink;

public class StreamLinkInitArgs
{
    private Link _link;

    public StreamLinkInitArgs(Link link)
    {
        _link = link;
    }

    public Link getLink()
    {
        return _link;
    }
}
