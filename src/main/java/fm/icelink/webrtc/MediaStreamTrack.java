/*
 * Pairs one capture provider, audio or video, with a flag that says whether the track is local.
 * Each factory fills one provider slot and leaves the other null. end uses whichever slot is set
 * to stop and destroy the provider of a local track, and does nothing for a remote one.
 */
package fm.icelink.webrtc;

/**
 * One audio or video track and the capture provider it comes from.
 */
public class MediaStreamTrack
{
    private AudioCaptureProvider _audioCaptureProvider;
    private VideoCaptureProvider _videoCaptureProvider;
    private boolean _isLocal;

    private MediaStreamTrack(AudioCaptureProvider audioCaptureProvider, VideoCaptureProvider videoCaptureProvider, boolean isLocal)
    {
        _audioCaptureProvider = audioCaptureProvider;
        _videoCaptureProvider = videoCaptureProvider;
        _isLocal = isLocal;
    }

    public static MediaStreamTrack fromAudioCapture(AudioCaptureProvider captureProvider, boolean isLocal)
    {
        return new MediaStreamTrack(captureProvider, null, isLocal);
    }

    public static MediaStreamTrack fromVideoCapture(VideoCaptureProvider captureProvider, boolean isLocal)
    {
        return new MediaStreamTrack(null, captureProvider, isLocal);
    }

    public AudioCaptureProvider getAudioCaptureProvider()
    {
        return _audioCaptureProvider;
    }

    public VideoCaptureProvider getVideoCaptureProvider()
    {
        return _videoCaptureProvider;
    }

    public boolean getIsLocal()
    {
        return _isLocal;
    }

    /**
     * A local track stops its capture provider if it runs and destroys it.
     */
    void end() throws Exception
    {
        // Audio is checked first; with the factories only one slot is ever non-null, so this picks
        // the track's single provider.
        CaptureProvider<?, ?, ?> provider = _audioCaptureProvider != null ? _audioCaptureProvider : _videoCaptureProvider;
        if (_isLocal && provider != null)
        {
            if (provider.getIsRunning())
            {
                provider.stopInternal();
            }
            provider.destroyInternal();
        }
    }
}
