/*
 * Holds the local stream, remote stream and peer ID shared by the audio and video render-provider
 * arguments as plain settable fields. Each is read back as stored, and is null until its setter
 * runs.
 */
package fm.icelink.webrtc;

/**
 * What the arguments of LocalMediaStream's CreateAudioRenderProvider and CreateVideoRenderProvider
 * share.
 */
abstract class CreateRenderProviderArgs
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
