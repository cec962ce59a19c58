// Stand-in for the maker's peer-link library: arguments of the offer/answer events.
package fm.icelink;

public class LinkOfferAnswerArgs
{
    private Link _link;
    private OfferAnswer _offerAnswer;

    public LinkOfferAnswerArgs(Link link, OfferAnswer offerAnswer)
    {
        _link = link;
        _offerAnswer = offerAnswer;
    }

    public Link getLink()
    {
        return _link;
    }

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }
}
