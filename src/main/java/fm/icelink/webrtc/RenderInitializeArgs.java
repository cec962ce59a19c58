package fm.icelink.webrtc;

/**
 * What a stream sets on the initialize args of its audio and video render providers.
 */
interface RenderInitializeArgs
{
    /**
     * Set from the decoder's clock rate (see RtpMediaStream.initializeArgs).
     */
    void setClockRate(int value);

    void setLocalStream(LocalMediaStream value);

    void setRemoteStream(MediaStream value);
}
