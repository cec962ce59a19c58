/*
 * Static helpers that map a short to two little-endian bytes and back, with no bounds checks.
 */
package fm.icelink.webrtc;

/**
 * Reads and writes 16-bit little-endian PCM samples.
 */
public class SoundUtility
{
    public static short readPcmShort(byte[] data, int offset)
    {
        // Masking the low byte keeps its sign from filling the high bits; the shifted high byte
        // carries the sign.
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    public static void writePcmShort(short value, byte[] data, int offset)
    {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
