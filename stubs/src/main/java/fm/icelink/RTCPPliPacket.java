// Stand-in for the maker's peer-link library: an RTCP picture loss indication (RFC 4585).
package fm.icelink;

import java.nio.ByteBuffer;

/** Payload-specific feedback (PT 206) with FMT 1: asks the media source for a keyframe. */
public class RTCPPliPacket extends RTCPPacket
{
    private long _synchronizationSource;
    private long _mediaSourceSynchronizationSource;

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    public long getMediaSourceSynchronizationSource()
    {
        return _mediaSourceSynchronizationSource;
    }

    public void setMediaSourceSynchronizationSource(long value)
    {
        _mediaSourceSynchronizationSource = value;
    }

    public byte[] getBytes()
    {
        return ByteBuffer.allocate(12)
            .put((byte) 0x81)
            .put((byte) 206)
            .putShort((short) 2)
            .putInt((int) _synchronizationSource)
            .putInt((int) _mediaSourceSynchronizationSource)
            .array();
    }
}
