/*
 * Mutable description of one reliable data channel. The constructor sets the ordering flag, the
 * label and the subprotocol. The identifier is not a constructor argument and starts null until
 * setIdentifier fills it, so code reading a channel must allow for a missing identifier.
 */
package fm.icelink.webrtc;

/**
 * A reliable data channel: its label, subprotocol, identifier and whether delivery is unordered.
 */
public class ReliableDataChannel
{
    private boolean _unordered;
    private String _label;
    private String _subprotocol;
    private String _identifier;

    public ReliableDataChannel(boolean unordered, String label, String subprotocol)
    {
        _unordered = unordered;
        _label = label;
        _subprotocol = subprotocol;
    }

    public boolean getUnordered()
    {
        return _unordered;
    }

    public void setUnordered(boolean value)
    {
        _unordered = value;
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String value)
    {
        _label = value;
    }

    public String getSubprotocol()
    {
        return _subprotocol;
    }

    public void setSubprotocol(String value)
    {
        _subprotocol = value;
    }

    public String getIdentifier()
    {
        return _identifier;
    }

    public void setIdentifier(String value)
    {
        _identifier = value;
    }
}
