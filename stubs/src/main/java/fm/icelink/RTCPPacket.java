// Stand-in for the maker's peer-link library: an RTCP packet (RFC 3550) and compound parsing.
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class RTCPPacket
{
    public abstract byte[] getBytes();

    /**
     * Splits a compound RTCP buffer into its packets. Only PLI packets are modelled; packets of
     * other types are skipped. Parsing stops at the first malformed header.
     */
    public static RTCPPacket[] parseBytes(byte[] data)
    {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.remaining() >= 4)
        {
            int start = buffer.position();
            int first = buffer.get() & 0xFF;
            int packetType = buffer.get() & 0xFF;
            int end = start + 4 * ((buffer.getShort() & 0xFFFF) + 1);
            if ((first & 0xC0) != 0x80 || end > data.length)
            {
                break;
            }
            if (packetType == 206 && (first & 0x1F) == 1 && end - start >= 12)
            {
                RTCPPliPacket pli = new RTCPPliPacket();
                pli.setSynchronizationSource(buffer.getInt() & 0xFFFFFFFFL);
                pli.setMediaSourceSynchronizationSource(buffer.getInt() & 0xFFFFFFFFL);
                packets.add(pli);
            }
            buffer.position(end);
        }
        return packets.toArray(new RTCPPacket[0]);
    }
}
