package fm.icelink.webrtc;

/**
 * Raised by an audio capture provider for each frame it captures.
 */
public class AudioCaptureLevelArgs
{
    private AudioCaptureProvider _captureProvider;
    /**
     * Root mean square of the samples scaled by 1/32768: silence gives 0, and a frame of all
     * -32768 gives exactly 1.
     */
    private double _level;

    public AudioCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value)
    {
        _captureProvider = value;
    }

    /**
     * The frame's level, from 0 (silence) to 1 (full scale).
     */
    public double getLevel()
    {
        return _level;
    }

    public void setLevel(double value)
    {
        _level = value;
    }
}
