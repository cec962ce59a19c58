package fm.icelink.webrtc;

/**
 * Representation of a direct audio capture provider.
 */
public class DirectAudioCaptureProvider extends AudioCaptureProvider
{
	/**
	 * Initializes the direct audio capture provider resources.
	 * @param captureArgs Initialize args.
	 */
	@Override
	public void initialize(AudioCaptureInitializeArgs captureArgs)
	{
	}

	/**
	 * Destroys the direct audio capture provider resources.
	 */
	@Override
	public void destroy()
	{
	}

	/**
	 * Starts the direct audio capture provider.
	 */
	@Override
	public boolean start()
	{
		// There is no device to open, so start always succeeds. Frames come only from sendFrame.
		return true;
	}

	/**
	 * Stops the direct audio capture provider.
	 */
	@Override
	public void stop()
	{
	}

	/**
	 * Sends an audio frame.
	 * @param frame Audio frame.
	 */
	public void sendFrame(AudioBuffer frame)
	{
        // Frames sent while not running are dropped, not queued.
        if (super.getIsRunning())
            super.raiseFrame(frame);
	}

	/**
	 * Sends an audio frame to specific peers.
	 * @param frame   Audio frame.
	 * @param peerIds Peer IDs who will receive audio frame.
	 */
	public void sendFrame(AudioBuffer frame, String[] peerIds)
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
		// Reports a single pseudo-device named after the label.
		return new String[] { this.getLabel() };
	}
	
	/**
	 * Gets a device's label.
	 * @return A device's label.
	 */
	@Override
	public String getLabel()
	{
		return "Direct Audio";
	}
}
