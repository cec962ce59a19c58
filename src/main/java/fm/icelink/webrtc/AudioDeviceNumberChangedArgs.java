package fm.icelink.webrtc;

/**
 * Raised when an audio capture provider switches to another device.
 */
public class AudioDeviceNumberChangedArgs
{
    /**
     * The provider that switched devices.
     */
    private AudioCaptureProvider _captureProvider;
    private int _deviceNumber;

    public AudioCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value)
    {
        _captureProvider = value;
    }

    /**
     * The new device number.
     */
    public int getDeviceNumber()
    {
        // Taken from the switchToDeviceNumber argument; raised after the restart.
        return _deviceNumber;
    }

    public void setDeviceNumber(int value)
    {
        _deviceNumber = value;
    }
}
