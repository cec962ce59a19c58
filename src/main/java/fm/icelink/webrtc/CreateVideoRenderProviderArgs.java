package fm.icelink.webrtc;

/**
 * Passed to LocalMediaStream's CreateVideoRenderProvider when a remote video track arrives.
 */
public class CreateVideoRenderProviderArgs
{
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;
    private String _peerId;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    public MediaStream getRemoteStream()
    {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value)
    {
        _remoteStream = value;
    }

    public String getPeerId()
    {
        return _peerId;
    }

    public void setPeerId(String value)
    {
        _peerId = value;
    }
}
