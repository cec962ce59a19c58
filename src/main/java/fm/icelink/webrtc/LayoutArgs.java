/*
 * Carries one layout pass's state to handlers as plain settable fields: the Layout whose frames
 * they may move, the layout width and height, the remote count and the manager raising the event.
 * Each field is null or zero until it is set.
 */
package fm.icelink.webrtc;

/**
 * Arguments for the OnLayout event. A handler changes the result by changing the layout's frames
 * in place.
 */
public class LayoutArgs
{
    /**
     * The getter returns this reference itself, so edits to the layout's frames reach whoever
     * holds the same Layout.
     */
    private Layout _layout;
    private int _layoutWidth;
    private int _layoutHeight;
    private int _remoteCount;
    private BaseLayoutManager _layoutManager;

    public Layout getLayout()
    {
        return _layout;
    }

    public void setLayout(Layout value)
    {
        _layout = value;
    }

    public int getLayoutWidth()
    {
        return _layoutWidth;
    }

    public void setLayoutWidth(int value)
    {
        _layoutWidth = value;
    }

    public int getLayoutHeight()
    {
        return _layoutHeight;
    }

    public void setLayoutHeight(int value)
    {
        _layoutHeight = value;
    }

    public int getRemoteCount()
    {
        return _remoteCount;
    }

    public void setRemoteCount(int value)
    {
        _remoteCount = value;
    }

    public BaseLayoutManager getLayoutManager()
    {
        return _layoutManager;
    }

    public void setLayoutManager(BaseLayoutManager value)
    {
        _layoutManager = value;
    }
}
