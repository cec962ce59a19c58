/*
 * Passes RTP packets wrapped in RED into a FecReceiver and collects every packet its callback
 * emits. The tests cover unwrapping RED blocks, dropping a repeated packet, rebuilding a lost
 * packet from a ULPFEC block, and refusing malformed payloads. All packets share one SSRC, and
 * each test starts with an empty received list.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.RTPPacket;
import java.util.ArrayList;
import org.junit.Test;

public class FecReceiverTest
{
    private final ArrayList<RTPPacket> received = new ArrayList<RTPPacket>();
    private final FecReceiver receiver = new FecReceiver(raw -> received.add(RTPPacket.parseBytes(raw.getData(), raw.getLength())));

    private static RTPPacket packet(int payloadType, int sequenceNumber, long timestamp, byte... payload)
    {
        RTPPacket packet = new RTPPacket();
        packet.setPayloadType((byte) payloadType);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        packet.setSynchronizationSource(1234);
        packet.setPayload(payload);
        return packet;
    }

    /** Adds a RED packet (payload type 116, ULPFEC 117) and processes it. */
    private boolean receive(int sequenceNumber, byte... redPayload)
    {
        byte[] bytes = packet(116, sequenceNumber, 1000, redPayload).getBytes();
        // Processing runs only when adding the packet succeeded, and both must succeed for the
        // helper to return true.
        return receiver.addReceivedRedPacket(12, sequenceNumber, bytes, bytes.length, 117) && receiver.processReceivedFec();
    }

    @Test
    public void unwrapsRedBlocksOnce()
    {
        // A redundant block (30 ticks earlier, 2 bytes) and the primary block, both payload type 96.
        byte[] red = { (byte) 0xE0, 0, 30 << 2, 2, 96, 7, 8, 1, 2, 3 };
        assertTrue(receive(10, red));
        // The same sequence number again still returns true but emits nothing, so there are still
        // only the two packets.
        assertTrue(receive(10, red));
        assertEquals(2, received.size());
        // The redundant block becomes packet 10-1 = 9 with timestamp 1000-30 = 970.
        assertArrayEquals(packet(96, 9, 970, (byte) 7, (byte) 8).getBytes(), received.get(0).getBytes());
        assertArrayEquals(packet(96, 10, 1000, (byte) 1, (byte) 2, (byte) 3).getBytes(), received.get(1).getBytes());
    }

    @Test
    public void recoversALostPacketFromUlpfec()
    {
        byte[] a = packet(96, 20, 1000, (byte) 1, (byte) 2).getBytes();
        byte[] b = packet(96, 21, 1090, (byte) 3, (byte) 4, (byte) 5, (byte) 6).getBytes();
        // ULPFEC block: the FEC header (XOR of the packets' header fields and lengths), the level 0
        // header (protection length 4, mask for 20 and 21) and the XOR of the payloads.
        byte[] red = new byte[1 + 14 + 4];
        // The block header byte has the F bit clear, so it is the last block, and names payload
        // type 117, the ULPFEC type passed to the receiver.
        red[0] = 117;
        for (byte[] p : new byte[][]{ a, b })
        {
            for (int i : new int[]{ 0, 1, 4, 5, 6, 7 })
            {
                // XORs the first two header bytes and the timestamp bytes 4..7 of both packets
                // into the FEC header. Byte 9 below holds the XOR of their payload lengths, 2 and
                // 4.
                red[1 + i] ^= p[i];
            }
            red[1 + 9] ^= (byte) (p.length - 12);
            for (int i = 12; i < p.length; i++)
            {
                red[1 + 14 + i - 12] ^= p[i];
            }
        }
        // Clears the top two bits of the FEC header's first byte. These flags are not taken from
        // the packets.
        red[1] &= 0x3F;
        // The base sequence number is 20, and its high byte stays 0.
        red[1 + 3] = 20;
        // A protection length of 4 covers the longer payload. Mask 0xC0 has its first two bits
        // set, for base+0 = 20 and base+1 = 21.
        red[1 + 11] = 4;
        red[1 + 12] = (byte) 0xC0;
        assertTrue(receive(20, (byte) 96, (byte) 1, (byte) 2));
        // Packet 21 never arrives. The FEC block in packet 22 rebuilds it from packet 20, and it
        // is emitted second.
        assertTrue(receive(22, red));
        assertEquals(2, received.size());
        assertArrayEquals(b, received.get(1).getBytes());
    }

    @Test
    public void rejectsMalformedInput()
    {
        // The three payloads are a RED header cut short, a block length of 50 that runs past the
        // data, and a ULPFEC block too short for its header. None of them may emit a packet.
        assertFalse(receive(1, (byte) 0xE0, (byte) 0));
        assertFalse(receive(1, (byte) 0xE0, (byte) 0, (byte) 0, (byte) 50, (byte) 96, (byte) 1));
        assertFalse(receive(1, (byte) 117, (byte) 0, (byte) 0));
        assertEquals(0, received.size());
    }
}
