// Stand-in for the maker's peer-link library: an RTP packet (RFC 3550) and its wire form.
package fm.icelink;

import java.nio.ByteBuffer;

/** Fixed 12-byte header (version 2, no CSRCs, no extension) followed by the payload. */
public class RTPPacket
{
    private byte _payloadType;
    private int _sequenceNumber;
    private long _timestamp;
    private long _synchronizationSource;
    private boolean _marker;
    private byte[] _payload = new byte[0];

    public static int getHeaderLength()
    {
        return 12;
    }

    /** Signed 16-bit difference with wrap: 1 for consecutive numbers, also from 65535 to 0. */
    public static int getSequenceNumberDelta(int sequenceNumber, int lastSequenceNumber)
    {
        return (short) (sequenceNumber - lastSequenceNumber);
    }

    public static RTPPacket parseBytes(byte[] data)
    {
        return parseBytes(data, data.length);
    }

    /** Returns null when the first length bytes are not an RTP packet. */
    public static RTPPacket parseBytes(byte[] data, int length)
    {
        if (length < getHeaderLength() || (data[0] & 0xC0) != 0x80)
        {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 1, length - 1);
        RTPPacket packet = new RTPPacket();
        byte second = buffer.get();
        packet.setMarker((second & 0x80) != 0);
        packet.setPayloadType((byte) (second & 0x7F));
        packet.setSequenceNumber(buffer.getShort() & 0xFFFF);
        packet.setTimestamp(buffer.getInt() & 0xFFFFFFFFL);
        packet.setSynchronizationSource(buffer.getInt() & 0xFFFFFFFFL);
        packet.setPayload(new byte[buffer.remaining()]);
        buffer.get(packet.getPayload());
        return packet;
    }

    public byte[] getBytes()
    {
        return ByteBuffer.allocate(getHeaderLength() + _payload.length)
            .put((byte) 0x80)
            .put((byte) ((_marker ? 0x80 : 0) | (_payloadType & 0x7F)))
            .putShort((short) _sequenceNumber)
            .putInt((int) _timestamp)
            .putInt((int) _synchronizationSource)
            .put(_payload)
            .array();
    }

    public byte getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(byte value)
    {
        _payloadType = value;
    }

    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int value)
    {
        _sequenceNumber = value & 0xFFFF;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public void setTimestamp(long value)
    {
        _timestamp = value & 0xFFFFFFFFL;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value & 0xFFFFFFFFL;
    }

    public boolean getMarker()
    {
        return _marker;
    }

    public void setMarker(boolean value)
    {
        _marker = value;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public void setPayload(byte[] value)
    {
        _payload = value == null ? new byte[0] : value;
    }
}
