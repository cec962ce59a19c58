package fm.icelink.webrtc;

import fm.SingleAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unwraps RED (RFC 2198) packets into media packets and recovers a lost media packet from a
 * ULPFEC (RFC 5109) block by XOR. Packets go out through the callback as whole RTP packets.
 */
public class FecReceiver
{
    /**
     * Raised packets kept by sequence number for recovery and duplicate checks. Past 128 the
     * oldest inserted entry is evicted, and blocks protecting it can no longer use it.
     */
    private static final int MaxMediaPackets = 128;
    /**
     * After each pass, the oldest waiting blocks beyond 16 are dropped.
     */
    private static final int MaxFecPackets = 16;

    private SingleAction<FecRawPacket> _callback;
    private ArrayList<byte[]> _receivedPackets = new ArrayList<byte[]>();
    private ArrayList<byte[]> _fecPackets = new ArrayList<byte[]>();
    private LinkedHashMap<Integer, byte[]> _mediaPackets = new LinkedHashMap<Integer, byte[]>()
    {
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest)
        {
            return size() > MaxMediaPackets;
        }
    };

    public FecReceiver(SingleAction<FecRawPacket> callback)
    {
        _callback = callback;
    }

    /**
     * Splits a RED packet into its blocks: media blocks become RTP packets with the RED packet's
     * header, the inner payload type, the timestamp less the block's offset and, for the n-th
     * redundant block before the primary, the sequence number less n. Blocks of the FEC payload
     * type are kept for recovery. Returns false when the RED payload is malformed.
     */
    public boolean addReceivedRedPacket(int headerLength, int sequenceNumber, byte[] packetBytes, int length, int fecPayloadType)
    {
        // 12 is the fixed RTP header; headerLength also covers CSRCs and any extension.
        if (packetBytes == null || headerLength < 12 || length > packetBytes.length)
        {
            return false;
        }
        ArrayList<int[]> headers = new ArrayList<int[]>();
        int position = headerLength;
        // A header with F (0x80) set is 4 bytes: a 7-bit PT, a 14-bit timestamp offset and a
        // 10-bit length. For example, E1 01 40 64 gives PT 97, offset 80, length 100.
        while (true)
        {
            if (position >= length)
            {
                return false;
            }
            int first = packetBytes[position] & 0xFF;
            if ((first & 0x80) == 0)
            {
                // -1 marks the primary block, which takes every byte after the last block.
                headers.add(new int[]{ first, 0, -1 });
                position++;
                break;
            }
            if (position + 4 > length)
            {
                return false;
            }
            int second = packetBytes[position + 2] & 0xFF;
            headers.add(new int[]{ first & 0x7F, ((packetBytes[position + 1] & 0xFF) << 6) | (second >> 2), ((second & 0x03) << 8) | (packetBytes[position + 3] & 0xFF) });
            position += 4;
        }
        ArrayList<byte[]> media = new ArrayList<byte[]>();
        ArrayList<byte[]> fec = new ArrayList<byte[]>();
        long timestamp = readUInt(packetBytes, 4, 4);
        for (int i = 0; i < headers.size(); i++)
        {
            int[] header = headers.get(i);
            int blockLength = header[2] < 0 ? length - position : header[2];
            if (position + blockLength > length)
            {
                return false;
            }
            int distance = headers.size() - 1 - i;
            boolean isFec = fecPayloadType != 0 && header[0] == fecPayloadType;
            // FEC blocks only need the fixed header (for the SSRC).
            int packetHeaderLength = isFec ? 12 : headerLength;
            byte[] packet = new byte[packetHeaderLength + blockLength];
            System.arraycopy(packetBytes, 0, packet, 0, packetHeaderLength);
            System.arraycopy(packetBytes, position, packet, packetHeaderLength, blockLength);
            // Only the primary block keeps the marker bit.
            packet[1] = (byte) ((distance == 0 ? packetBytes[1] & 0x80 : 0) | header[0]);
            // writeUInt keeps the low 16 bits, so 1 less 2 wraps to 65535. The timestamp wraps
            // modulo 2^32 the same way.
            writeUInt(packet, 2, 2, sequenceNumber - distance);
            writeUInt(packet, 4, 4, timestamp - header[1]);
            (isFec ? fec : media).add(packet);
            position += blockLength;
        }
        // Blocks are stored only once the whole payload has parsed, so a malformed packet adds
        // nothing.
        _receivedPackets.addAll(media);
        _fecPackets.addAll(fec);
        return true;
    }

    /**
     * Raises the media packets added since the last call, then recovers what the kept FEC blocks
     * can. Returns false when a FEC block is malformed (it is dropped).
     */
    public boolean processReceivedFec()
    {
        // Media goes first so that recovery finds it in _mediaPackets.
        for (byte[] packet : _receivedPackets)
        {
            raisePacket(packet);
        }
        _receivedPackets.clear();

        boolean success = true;
        boolean recovered = true;
        // Repeats while anything is recovered, because a new packet can leave another block with
        // only one loss.
        while (recovered)
        {
            recovered = false;
            for (int i = 0; i < _fecPackets.size(); i++)
            {
                int result = recover(_fecPackets.get(i));
                if (result != 0)
                {
                    // Settled and malformed blocks are removed, and i-- avoids skipping the next
                    // block. Blocks returning 0 stay for later packets.
                    _fecPackets.remove(i--);
                    success &= result > 0;
                    recovered |= result == 2;
                }
            }
        }
        while (_fecPackets.size() > MaxFecPackets)
        {
            _fecPackets.remove(0);
        }
        return success;
    }

    /**
     * Returns 2 when a packet was recovered, 1 when none of the protected packets is missing,
     * 0 when more than one is missing (the block is kept) and -1 when the block is malformed.
     */
    private int recover(byte[] fec)
    {
        // FEC header (10 bytes), then the level 0 header: protection length and a 16- or 48-bit mask.
        if (fec.length < 26)
        {
            return -1;
        }
        // 26 = 12 RTP + 10 FEC header + 2 length + 2 mask. The L bit (0x40) selects the 6-byte
        // mask and moves the payload from 26 to 30.
        int maskLength = (fec[12] & 0x40) == 0 ? 2 : 6;
        int payloadOffset = 24 + maskLength;
        int protectionLength = (int) readUInt(fec, 22, 2);
        if (payloadOffset + protectionLength > fec.length)
        {
            return -1;
        }
        int sequenceNumberBase = (int) readUInt(fec, 14, 2);
        int missing = -1;
        ArrayList<byte[]> present = new ArrayList<byte[]>();
        // Bit i, most significant first, protects base + i modulo 65536; for example, base 65535
        // with bit 1 set names 0.
        for (int i = 0; i < maskLength * 8; i++)
        {
            if ((fec[24 + i / 8] & (0x80 >> (i % 8))) != 0)
            {
                int sequenceNumber = (sequenceNumberBase + i) & 0xFFFF;
                byte[] packet = _mediaPackets.get(sequenceNumber);
                if (packet != null)
                {
                    present.add(packet);
                }
                else if (missing == -1)
                {
                    missing = sequenceNumber;
                }
                else
                {
                    // XOR restores only one loss, so the block waits for more packets.
                    return 0;
                }
            }
        }
        if (missing == -1)
        {
            return 1;
        }

        // Laid out as an RTP packet: bytes 0-1 (P, X, CC, M, PT), 4-7 timestamp, 8-9 the length
        // of all that follows the fixed header, then the payload from byte 12.
        byte[] recovered = new byte[12 + protectionLength];
        // Bytes 2-3 get the sequence number base here and are overwritten with the missing number
        // before raising.
        System.arraycopy(fec, 12, recovered, 0, 10);
        System.arraycopy(fec, payloadOffset, recovered, 12, protectionLength);
        for (byte[] packet : present)
        {
            xor(recovered, packet, 0, 8);
            recovered[8] ^= (byte) ((packet.length - 12) >> 8);
            recovered[9] ^= (byte) (packet.length - 12);
            // Bytes past the protection length are ignored, and a shorter packet acts as
            // zero-padded.
            xor(recovered, packet, 12, Math.min(packet.length, recovered.length));
        }
        int length = (int) readUInt(recovered, 8, 2);
        // A length beyond the protected bytes cannot be rebuilt, so the block counts as malformed.
        if (length > protectionLength)
        {
            return -1;
        }
        byte[] packet = new byte[12 + length];
        System.arraycopy(recovered, 0, packet, 0, packet.length);
        // Forces RTP version 2 and keeps P, X and CC.
        packet[0] = (byte) (0x80 | (recovered[0] & 0x3F));
        writeUInt(packet, 2, 2, missing);
        // The SSRC comes from the RED packet header kept in the block.
        System.arraycopy(fec, 8, packet, 8, 4);
        raisePacket(packet);
        return 2;
    }

    /** Raises a media packet unless one with its sequence number was raised already. */
    private void raisePacket(byte[] packet)
    {
        int sequenceNumber = (int) readUInt(packet, 2, 2);
        // Packets that arrive both redundantly and as the primary are raised only once.
        if (!_mediaPackets.containsKey(sequenceNumber))
        {
            _mediaPackets.put(sequenceNumber, packet);
            _callback.invoke(new FecRawPacket(packet, packet.length));
        }
    }

    private static void xor(byte[] target, byte[] source, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            target[i] ^= source[i];
        }
    }

    private static long readUInt(byte[] bytes, int index, int count)
    {
        long value = 0;
        for (int i = index; i < index + count; i++)
        {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    private static void writeUInt(byte[] bytes, int index, int count, long value)
    {
        // Writes the low count bytes big-endian and drops the rest, so -1 in 2 bytes becomes
        // 0xFFFF.
        for (int i = index + count - 1; i >= index; i--, value >>= 8)
        {
            bytes[i] = (byte) value;
        }
    }
}
