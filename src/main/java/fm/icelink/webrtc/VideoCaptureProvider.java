package fm.icelink.webrtc;

import fm.Delegate;
import fm.NullableInteger;
import fm.SingleAction;

/**
 * Base for video sources: while muted it sends the muted frame in place of each frame (nothing
 * when none is set), and it keeps the preview's mute state.
 */
public abstract class VideoCaptureProvider extends CaptureProvider<VideoCaptureProvider, VideoCaptureInitializeArgs, VideoBuffer>
{
    private SingleAction<VideoDeviceNumberChangedArgs> _onDeviceNumberChanged;
    /**
     * Volatile because the frame path reads these without a lock.
     */
    private volatile VideoBuffer _mutedFrame;
    private volatile boolean _isPreviewMuted;

    public abstract int getFrontDeviceNumber();

    public abstract int getRearDeviceNumber();

    /**
     * Gets the view that shows the preview, or null when there is none.
     */
    public abstract Object getPreviewControl();

    public SingleAction<VideoDeviceNumberChangedArgs> addOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
        // The handler is returned so the caller can pass the same instance to
        // removeOnDeviceNumberChanged.
        return value;
    }

    public void removeOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
    }

    /**
     * Gets the device number of the initialize args, 0 when none was given.
     */
    public int getDeviceNumber()
    {
        VideoCaptureInitializeArgs args = getInitializeArgs();
        // Before initialize there are no args, and the device number reads as 0.
        return args == null || !args.getDeviceNumber().getHasValue() ? 0 : args.getDeviceNumber().getValue();
    }

    /**
     * Restarts on another device when it differs from the current one.
     */
    public void switchToDeviceNumber(int deviceNumber)
    {
        VideoCaptureInitializeArgs args = getInitializeArgs();
        // Choosing the current device, or calling before initialize, neither restarts nor raises
        // the event.
        if (args != null && deviceNumber != getDeviceNumber())
        {
            // Stored before the restart so the restart opens the new device.
            args.setDeviceNumber(new NullableInteger(deviceNumber));
            restart();
            // Read once into a local so the handler cannot change between the null check and the
            // call.
            SingleAction<VideoDeviceNumberChangedArgs> handler = _onDeviceNumberChanged;
            if (handler != null)
            {
                VideoDeviceNumberChangedArgs changedArgs = new VideoDeviceNumberChangedArgs();
                changedArgs.setCaptureProvider(this);
                changedArgs.setDeviceNumber(deviceNumber);
                handler.invoke(changedArgs);
            }
        }
    }

    /**
     * Restarts with a new size and frame rate; a frame rate of 0 keeps the current one.
     */
    public void switchParameters(int width, int height, int frameRate)
    {
        VideoCaptureInitializeArgs args = getInitializeArgs();
        // Before initialize nothing is stored or restarted.
        if (args != null)
        {
            args.setWidth(width);
            args.setHeight(height);
            // Zero or a negative rate keeps the current frame rate.
            if (frameRate > 0)
            {
                args.setFrameRate(frameRate);
            }
            restart();
        }
    }

    public VideoBuffer getMutedFrame()
    {
        return _mutedFrame;
    }

    public void setMutedFrame(VideoBuffer value)
    {
        _mutedFrame = value;
    }

    public boolean getIsPreviewMuted()
    {
        return _isPreviewMuted;
    }

    /**
     * Mutes the preview.
     * @return Whether the state changed.
     */
    public synchronized boolean mutePreview()
    {
        // Synchronized so the read and the write happen together, and only one of two racing
        // callers sees true.
        boolean changed = !_isPreviewMuted;
        _isPreviewMuted = true;
        return changed;
    }

    /**
     * Unmutes the preview.
     * @return Whether the state changed.
     */
    public synchronized boolean unmutePreview()
    {
        boolean changed = _isPreviewMuted;
        _isPreviewMuted = false;
        return changed;
    }

    @Override
    protected VideoBuffer processFrame(VideoBuffer frame)
    {
        // Muted with no muted frame returns null, which sends nothing (see the class comment).
        return getIsMuted() ? getMutedFrame() : frame;
    }
}
