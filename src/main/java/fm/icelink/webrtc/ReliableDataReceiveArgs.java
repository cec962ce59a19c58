/*
 * Plain mutable holder filled through setters: the channel a message arrived on and its payload.
 * The text field and the byte field both start null, and nothing checks one against the other.
 */
package fm.icelink.webrtc;

/**
 * Data received on a reliable data channel, as text or as bytes.
 */
public class ReliableDataReceiveArgs
{
    private ReliableDataChannel _channel;
    private String _dataString;
    private byte[] _dataBytes;

    public ReliableDataChannel getChannel()
    {
        return _channel;
    }

    public void setChannel(ReliableDataChannel value)
    {
        _channel = value;
    }

    public String getDataString()
    {
        return _dataString;
    }

    public void setDataString(String value)
    {
        _dataString = value;
    }

    public byte[] getDataBytes()
    {
        return _dataBytes;
    }

    public void setDataBytes(byte[] value)
    {
        _dataBytes = value;
    }
}
