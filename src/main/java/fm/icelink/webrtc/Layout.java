package fm.icelink.webrtc;

/**
 * A computed layout: the local frame and the remote frames (an empty array until set).
 */
public class Layout
{
    private LayoutFrame _localFrame;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    private LayoutFrame[] _remoteFrames = new LayoutFrame[0];

    public LayoutFrame getLocalFrame()
    {
        return _localFrame;
    }

    public void setLocalFrame(LayoutFrame value)
    {
        _localFrame = value;
    }

    public LayoutFrame[] getRemoteFrames()
    {
        return _remoteFrames;
    }

    public void setRemoteFrames(LayoutFrame[] value)
    {
        _remoteFrames = value;
    }
}
