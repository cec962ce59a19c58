package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;
import fm.icelink.Link;

import java.util.concurrent.ThreadLocalRandom;

/**
 * One data channel of a DataChannelStream: its label, the SSRC its messages are sent with, and
 * the event that receives the messages the peer sends on the channel of the same label.
 */
public class DataChannelInfo
{
    private String _label;
    /**
     * Random in [0, 2^32), the unsigned 32-bit SSRC range. It is drawn per instance, so two
     * channels can collide, though rarely.
     */
    private long _synchronizationSource = ThreadLocalRandom.current().nextLong(1L << 32);
    private String _cname;
    /**
     * volatile so raiseOnReceive sees the latest combined delegate without taking the lock that
     * add and remove hold.
     */
    private volatile SingleAction<DataChannelReceiveArgs> _onReceive;

    public DataChannelInfo(String label) throws Exception
    {
        if (label == null)
            throw new Exception("Label cannot be null.");

        setLabel(label);
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String value)
    {
        _label = value;
    }

    /**
     * Gets the SSRC this channel's messages are sent with, a random 32-bit value by default.
     */
    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    public String getCname()
    {
        return _cname;
    }

    public void setCname(String value)
    {
        _cname = value;
    }

    public synchronized SingleAction<DataChannelReceiveArgs> addOnReceive(SingleAction<DataChannelReceiveArgs> value)
    {
        _onReceive = (SingleAction<DataChannelReceiveArgs>) Delegate.combine(_onReceive, value);
        // Returns the handler it was given, so the caller can keep it for removeOnReceive.
        return value;
    }

    public synchronized void removeOnReceive(SingleAction<DataChannelReceiveArgs> value)
    {
        _onReceive = (SingleAction<DataChannelReceiveArgs>) Delegate.remove(_onReceive, value);
    }

    /**
     * Raises onReceive with a message that came over the link.
     */
    public void raiseOnReceive(Link link, String data)
    {
        // Reads the field once so that a concurrent removeOnReceive cannot null it between the
        // check and the invoke.
        SingleAction<DataChannelReceiveArgs> onReceive = _onReceive;
        if (onReceive != null)
        {
            DataChannelReceiveArgs args = new DataChannelReceiveArgs();
            args.setChannelInfo(this);
            args.setData(data);
            args.setLink(link);
            onReceive.invoke(args);
        }
    }

    /**
     * Sends a message on this channel to the peer of the link.
     * @return False when the link has no data-channel sender (it is not up, or it went down).
     */
    public boolean sendData(Link link, String data) throws Exception
    {
        RemoteDataChannelRenderProvider sender = LinkExtensions.getRemoteDataChannelRenderProvider(link);
        if (sender == null)
            return false;

        // The message goes out under the SSRC current at send time. Changing it later only affects
        // later messages.
        sender.render(new DataChannelBuffer(getSynchronizationSource(), data));
        return true;
    }
}
