// Stand-in for the maker's peer-link library: a local or negotiated media stream and its link events.
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/** The conference raises the link events on each of its streams, in stream order. */
@SuppressWarnings("unchecked")
public class Stream
{
    private StreamType _type;
    private StreamProtocol _protocol;
    private StreamFormat[] _formats;
    private boolean _offerDtls;
    private volatile SingleAction<StreamLinkInitArgs> _onLinkInit;
    private volatile SingleAction<StreamLinkUpArgs> _onLinkUp;
    private volatile SingleAction<StreamLinkDownArgs> _onLinkDown;

    public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls)
    {
        _type = type;
        _protocol = protocol;
        _formats = formats;
        _offerDtls = offerDtls;
    }

    public StreamType getType()
    {
        return _type;
    }

    public StreamProtocol getProtocol()
    {
        return _protocol;
    }

    public StreamFormat[] getFormats()
    {
        return _formats;
    }

    public boolean getOfferDtls()
    {
        return _offerDtls;
    }

    public synchronized void addOnLinkInit(SingleAction<StreamLinkInitArgs> value)
    {
        _onLinkInit = (SingleAction<StreamLinkInitArgs>) Delegate.combine(_onLinkInit, value);
    }

    public synchronized void addOnLinkUp(SingleAction<StreamLinkUpArgs> value)
    {
        _onLinkUp = (SingleAction<StreamLinkUpArgs>) Delegate.combine(_onLinkUp, value);
    }

    public synchronized void addOnLinkDown(SingleAction<StreamLinkDownArgs> value)
    {
        _onLinkDown = (SingleAction<StreamLinkDownArgs>) Delegate.combine(_onLinkDown, value);
    }

    /** Calls handler with args unless it is null; shared by the package's events. */
    static <T> void raise(SingleAction<T> handler, T args)
    {
        if (handler != null)
        {
            handler.invoke(args);
        }
    }

    void raiseLinkInit(StreamLinkInitArgs args)
    {
        raise(_onLinkInit, args);
    }

    void raiseLinkUp(StreamLinkUpArgs args)
    {
        raise(_onLinkUp, args);
    }

    void raiseLinkDown(StreamLinkDownArgs args)
    {
        raise(_onLinkDown, args);
    }
}
