/*
 * Tells OnLayoutComplete handlers which layout manager finished; it is null unless set.
 */
package fm.icelink.webrtc;

/**
 * Arguments for the OnLayoutComplete event.
 */
public class LayoutCompleteArgs
{
    private BaseLayoutManager _layoutManager;

    public BaseLayoutManager getLayoutManager()
    {
        return _layoutManager;
    }

    public void setLayoutManager(BaseLayoutManager value)
    {
        _layoutManager = value;
    }
}
