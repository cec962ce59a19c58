// Stand-in for the maker's peer-link library: an SDP offer or answer.
package fm.icelink;

public class OfferAnswer
{
    private String _sdpMessage;
    private boolean _isOffer;

    public OfferAnswer(String sdpMessage, boolean isOffer)
    {
        _sdpMessage = sdpMessage;
        _isOffer = isOffer;
    }

    public String getSdpMessage()
    {
        return _sdpMessage;
    }

    public void setSdpMessage(String value)
    {
        _sdpMessage = value;
    }

    public boolean getIsOffer()
    {
        return _isOffer;
    }
}
