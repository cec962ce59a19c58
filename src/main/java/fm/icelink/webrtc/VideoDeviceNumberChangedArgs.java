package fm.icelink.webrtc;

/**
 * Raised when a video capture provider switches to another device.
 */
public class VideoDeviceNumberChangedArgs
{
    private VideoCaptureProvider _captureProvider;
    private int _deviceNumber;

    /**
     * The provider that switched devices; null until setCaptureProvider is called.
     */
    public VideoCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value)
    {
        _captureProvider = value;
    }

    /**
     * The new device number.
     */
    public int getDeviceNumber()
    {
        return _deviceNumber;
    }

    /**
     * Stored as given; the number is not range-checked here.
     */
    public void setDeviceNumber(int value)
    {
        _deviceNumber = value;
    }
}
