/*
 * Wraps a caller's video sink so that the stream's internal calls reach initialize and destroy at
 * most once each. initializeInternal and destroyInternal test and set a flag under the object's
 * lock before calling the abstract method, and they return false on any repeat call.
 * renderInternal takes no lock and passes each frame straight to render. initializeInternal also
 * keeps the clock rate from its arguments for getClockRate.
 */
package fm.icelink.webrtc;

/**
 * Base for video sinks: initialize and destroy each run at most once.
 */
public abstract class VideoRenderProvider extends RenderProvider<VideoBuffer>
{
    private boolean _initialized;
    private boolean _destroyed;
    private int _clockRate;

    public int getClockRate()
    {
        return _clockRate;
    }

    public synchronized boolean getIsInitialized()
    {
        return _initialized;
    }

    public synchronized boolean getIsDestroyed()
    {
        return _destroyed;
    }

    synchronized boolean initializeInternal(VideoRenderInitializeArgs renderArgs) throws Exception
    {
        if (_initialized)
        {
            return false;
        }
        // The flag is set before initialize runs, so a second call returns false even when the
        // first initialize threw.
        _initialized = true;
        _clockRate = renderArgs.getClockRate();
        initialize(renderArgs);
        return true;
    }

    void renderInternal(VideoBuffer videoBuffer) throws Exception
    {
        render(videoBuffer);
    }

    synchronized boolean destroyInternal() throws Exception
    {
        if (_destroyed)
        {
            return false;
        }
        _destroyed = true;
        destroy();
        return true;
    }

    public abstract void initialize(VideoRenderInitializeArgs renderArgs) throws Exception;

    public abstract void render(VideoBuffer videoBuffer) throws Exception;

    public abstract void destroy() throws Exception;

    /**
     * Gets the view that shows the rendered video, to put in a layout.
     */
    public abstract Object getControl();
}
