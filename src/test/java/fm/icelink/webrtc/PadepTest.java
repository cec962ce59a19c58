/*
 * Checks that H264Padep.isKeyFrame finds a key NAL unit after a three- or four-byte start code,
 * and returns false for null input.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

public class PadepTest
{
    @Test
    public void h264KeyFramesHoldAnIdrOrSpsNalUnit()
    {
        assertTrue(H264Padep.isKeyFrame(new byte[]{ 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x65, 0x01 }));
        assertTrue(H264Padep.isKeyFrame(new byte[]{ 0, 0, 0, 1, 0x09, 0x10, 0, 0, 1, 0x65, 0x01 }));
        // Here 0x65 follows no start code, so it must not count as a key unit.
        assertFalse(H264Padep.isKeyFrame(new byte[]{ 0, 0, 0, 1, 0x41, (byte) 0x9A, 0x65 }));
        assertFalse(H264Padep.isKeyFrame(null));
    }
}
