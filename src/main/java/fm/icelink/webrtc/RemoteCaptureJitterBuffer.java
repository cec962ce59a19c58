package fm.icelink.webrtc;

import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * Holds RTP packets of one payload type and releases them in sequence order. Lengths are in
 * milliseconds, measured with the packets' RTP timestamps and the clock rate.
 */
class RemoteCaptureJitterBuffer
{
    private String _mediaLabel;
    private int _clockRate;
    private int _length;
    private int _maxLength;
    /**
     * -1 until the first push, which takes that packet's sequence number as the start.
     */
    private int _nextSequenceNumber = -1;
    private ArrayList<RTPPacket> _packets = new ArrayList<RTPPacket>();

    public RemoteCaptureJitterBuffer(String mediaLabel, int clockRate, int length, int maxLength)
    {
        _mediaLabel = mediaLabel;
        _clockRate = clockRate;
        _length = length;
        _maxLength = maxLength;
    }

    /**
     * Returns false, and drops the packet, when it is older than what was already released or
     * is already buffered.
     */
    public boolean push(RTPPacket packet)
    {
        int sequenceNumber = packet.getSequenceNumber();
        if (_nextSequenceNumber == -1)
        {
            _nextSequenceNumber = sequenceNumber;
        }
        // Packets behind the next expected number were already released or passed over.
        if (RTPPacket.getSequenceNumberDelta(sequenceNumber, _nextSequenceNumber) < 0)
        {
            return false;
        }
        // Scans from the newest end, since packets mostly arrive in order. The insert keeps the
        // list sorted by sequence number.
        int index = _packets.size();
        for (; index > 0; index--)
        {
            int delta = RTPPacket.getSequenceNumberDelta(sequenceNumber, _packets.get(index - 1).getSequenceNumber());
            if (delta == 0)
            {
                return false;
            }
            if (delta > 0)
            {
                break;
            }
        }
        _packets.add(index, packet);
        return true;
    }

    /**
     * Releases the packets that follow on from the last one released. At a gap it waits until the
     * buffered span reaches the length, then skips the gap; beyond the maximum length it releases
     * everything.
     */
    public RTPPacket[] pull()
    {
        ArrayList<RTPPacket> released = new ArrayList<RTPPacket>();
        // Decided once before releasing, because each release shrinks the span.
        boolean flush = getBufferedLength() > _maxLength;
        while (!_packets.isEmpty())
        {
            RTPPacket packet = _packets.get(0);
            if (!flush && packet.getSequenceNumber() != _nextSequenceNumber)
            {
                // The span is measured again on each pass, since releasing packets shrinks it.
                if (getBufferedLength() < _length)
                {
                    break;
                }
                Log.debug(StringExtensions.format("Skipping lost {0} packets before sequence number {1}.", _mediaLabel, packet.getSequenceNumber()));
            }
            released.add(_packets.remove(0));
            // Wraps at 16 bits: after 65535 the next expected number is 0.
            _nextSequenceNumber = (packet.getSequenceNumber() + 1) & 0xFFFF;
        }
        return released.toArray(new RTPPacket[0]);
    }

    /** Milliseconds between the oldest and the newest buffered packet's timestamps. */
    private long getBufferedLength()
    {
        if (_packets.isEmpty())
        {
            return 0;
        }
        // Example: a 90000 clock rate and timestamps 3000 apart give 3000 * 1000 / 90000 = 33 ms.
        return (int) (_packets.get(_packets.size() - 1).getTimestamp() - _packets.get(0).getTimestamp()) * 1000L / _clockRate;
    }
}
