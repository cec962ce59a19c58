package fm.icelink.webrtc;

/**
 * One plane of a video frame.
 */
public class VideoPlane
{
    private byte[] _data;

    public VideoPlane(byte[] data)
    {
        // The array is kept, not copied, so later writes to it show through this plane.
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }
}
