package fm.icelink.webrtc;

/** A whole RTP packet (header included) handed out by the FecReceiver. */
public class FecRawPacket
{
    private byte[] _data;
    /**
     * FecReceiver always passes the full array length.
     */
    private int _length;

    public FecRawPacket(byte[] data, int length)
    {
        _data = data;
        _length = length;
    }

    public byte[] getData()
    {
        return _data;
    }

    public int getLength()
    {
        return _length;
    }
}
