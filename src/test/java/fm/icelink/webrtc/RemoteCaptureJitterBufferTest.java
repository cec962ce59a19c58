/*
 * Drives one RemoteCaptureJitterBuffer through push-then-pull steps. Each step checks which
 * sequence numbers the buffer releases and in what order, including across the 16-bit wrap from
 * 65535 to 0. It also checks that a packet arriving after its slot was released or skipped is
 * refused.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.RTPPacket;
import org.junit.Test;

public class RemoteCaptureJitterBufferTest
{
    // A clock rate of 1000 makes timestamps milliseconds; length 100 ms, max length 150 ms.
    private final RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("video", 1000, 100, 150);

    /**
     * Pushes one packet and fails the test if the buffer refuses it, then returns the sequence
     * numbers released by the pull made right after.
     */
    private int[] push(int sequenceNumber, long timestamp)
    {
        RTPPacket packet = new RTPPacket();
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        assertTrue(buffer.push(packet));
        return pull();
    }

    private int[] pull()
    {
        RTPPacket[] packets = buffer.pull();
        int[] sequenceNumbers = new int[packets.length];
        for (int i = 0; i < packets.length; i++)
        {
            sequenceNumbers[i] = packets[i].getSequenceNumber();
        }
        return sequenceNumbers;
    }

    /**
     * Pushes a packet without setting a timestamp and returns whether the buffer took it; it is
     * used only for packets that should be refused.
     */
    private boolean pushAgain(int sequenceNumber)
    {
        RTPPacket packet = new RTPPacket();
        packet.setSequenceNumber(sequenceNumber);
        return buffer.push(packet);
    }

    @Test
    public void releasesReorderedPacketsInOrderAcrossTheWrapAndDropsLateOnes()
    {
        assertArrayEquals(new int[]{ 65535 }, push(65535, 0));
        // Sequence 0 is missing between 65535 and 1, so 1 is held at the gap.
        assertArrayEquals(new int[0], push(1, 20));
        // A second copy of 1, pushed while the first still waits, is refused.
        assertFalse(pushAgain(1));
        // Filling the gap releases 0 and the waiting 1 together, in wrap order.
        assertArrayEquals(new int[]{ 0, 1 }, push(0, 10));
        // 65535 was already released, so a repeat of it now counts as late.
        assertFalse(pushAgain(65535));
    }

    @Test
    public void waitsAtAGapUntilTheLengthThenSkipsIt()
    {
        push(1, 0);
        // Packet 3 waits, because 2 is missing after the released 1.
        assertArrayEquals(new int[0], push(3, 20));
        // Packets 3 to 4 span 99 ms, still under the 100 ms length, so the gap at 2 keeps holding
        // them.
        assertArrayEquals(new int[0], push(4, 119));
        // Packets 3 to 5 now span 100 ms, which reaches the length, so 2 is given up and 3, 4 and
        // 5 go out.
        assertArrayEquals(new int[]{ 3, 4, 5 }, push(5, 120));
        // Packet 2 comes after its gap was skipped, so it is refused.
        assertFalse(pushAgain(2));
    }

    @Test
    public void releasesEverythingBeyondTheMaxLength()
    {
        push(1, 0);
        // Packet 3 waits at the gap left by 2.
        assertArrayEquals(new int[0], push(3, 20));
        // 180 ms buffered: skipping one gap would leave packet 6 waiting at the next.
        assertArrayEquals(new int[]{ 3, 6 }, push(6, 200));
    }
}
