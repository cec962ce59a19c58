package fm.icelink.webrtc;

/**
 * One data-channel message with the SSRC of the channel it came on.
 */
public class DataChannelBuffer
{
    /**
     * Held as a long so that any unsigned 32-bit SSRC fits.
     */
    private long _synchronizationSource;
    private String _data;

    public DataChannelBuffer(long synchronizationSource, String data)
    {
        _synchronizationSource = synchronizationSource;
        _data = data;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public String getData()
    {
        return _data;
    }
}
