package fm.icelink.webrtc;

/**
 * A frame of 16-bit little-endian PCM: length bytes of data from index.
 */
public class AudioBuffer
{
    private byte[] _data;
    private int _index;
    private int _length;

    /**
     * The array is kept, not copied; the buffer and its caller share it.
     */
    public AudioBuffer(byte[] data, int index, int length)
    {
        _data = data;
        _index = index;
        _length = length;
    }

    public byte[] getData()
    {
        return _data;
    }

    public int getIndex()
    {
        return _index;
    }

    public int getLength()
    {
        return _length;
    }

    /**
     * Silences the frame in place.
     */
    public void mute()
    {
        // Only the bytes from index to index + length are zeroed; the rest of the array is left as
        // it was.
        java.util.Arrays.fill(_data, _index, _index + _length, (byte) 0);
    }
}
