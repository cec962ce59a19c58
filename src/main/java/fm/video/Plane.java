/*
 * Holds one plane's bytes with a length and a stride as plain settable values; nothing ties length
 * or stride to the array's size.
 */
package fm.video;

/**
 * One image plane of a Buffer.
 */
public class Plane
{
    private byte[] _data;
    private int _length;
    private int _stride;

    public byte[] getData()
    {
        return _data;
    }

    public void setData(byte[] data)
    {
        _data = data;
    }

    public int getLength()
    {
        return _length;
    }

    public void setLength(int length)
    {
        _length = length;
    }

    public int getStride()
    {
        return _stride;
    }

    public void setStride(int stride)
    {
        _stride = stride;
    }
}
