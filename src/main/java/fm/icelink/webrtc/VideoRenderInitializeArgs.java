package fm.icelink.webrtc;

/**
 * Carries the clock rate and optional streams handed to a video render provider when it is
 * initialized.
 */
public class VideoRenderInitializeArgs extends fm.Serializable implements RenderInitializeArgs
{
    /**
     * initializeInternal copies this into the render provider; it is 0 until set.
     */
    private int _clockRate;
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    /**
     * May be null when no local stream is available.
     */
    public LocalMediaStream getLocalStream()
    {
        // Stored as given; nothing checks it for null.
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    /**
     * The remote stream holding the track to render.
     */
    public MediaStream getRemoteStream()
    {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value)
    {
        // Stored as given; nothing checks it for null.
        _remoteStream = value;
    }
}
