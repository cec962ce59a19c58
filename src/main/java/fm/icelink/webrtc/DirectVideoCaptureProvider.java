package fm.icelink.webrtc;

/**
 * Representation of a direct video capture provider.
 */
public class DirectVideoCaptureProvider extends VideoCaptureProvider
{
	/**
	 * Initializes the direct video capture provider resources.
	 * @param captureArgs Initialize args.
	 */
	@Override
	public void initialize(VideoCaptureInitializeArgs captureArgs)
	{
	}

	/**
	 * Destroys the direct video capture provider resources.
	 */
	@Override
	public void destroy()
	{
	}

	/**
	 * Starts the direct video capture provider.
	 */
	@Override
	public boolean start()
	{
		// There is no device to open, so start always succeeds. Frames come only from sendFrame.
		return true;
	}
	
	/**
	 * Stops the direct video capture provider
	 */
	@Override
	public void stop()
	{
	}

	/**
	 * Sends a video frame.
	 * @param frame Video frame.
	 */
	public void sendFrame(VideoBuffer frame)
	{
        // Frames sent while not running are dropped, not queued.
        if (super.getIsRunning())
            super.raiseFrame(frame);
	}

	/**
	 * Sends a video frame to specific peers.
	 * @param frame   Video frame.
	 * @param peerIds Peer IDs who will receive video frame.
	 */
	public void sendFrame(VideoBuffer frame, String[] peerIds)
	{
        if (super.getIsRunning())
            raiseFrame(frame, peerIds);
	}
	
	/**
	 * Gets the available devices.
	 * @return An array of available devices.
	 */
	@Override
	public String[] getDeviceNames()
	{
		return new String[] { "Direct Video" };
        
	}

	/**
	 * Gets the front device number.
	 * @return The front device number.
	 */
	@Override
	public int getFrontDeviceNumber()
	{
		// There is only one pseudo-device, so the front and rear numbers are both 0.
		return 0;
	}
	
	/**
	 * Gets the rear device number.
	 * @return The rear device number.
	 */
	@Override
	public int getRearDeviceNumber()
	{
		return 0;
	}

	/**
	 * Gets a device's label.
	 * @return A device's label.
	 */
	@Override
	public String getLabel()
	{
		return "Direct Video";
	}

	/**
	 * Get the preview control.
	 * @return Preview control.
	 */
	@Override
	public Object getPreviewControl()
	{
		// There is no preview, so callers must handle null.
		return null;
	}
}
