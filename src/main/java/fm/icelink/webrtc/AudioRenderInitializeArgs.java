package fm.icelink.webrtc;

/**
 * Carries the clock rate, channel count and optional streams handed to a render provider when it
 * is initialized.
 */
public class AudioRenderInitializeArgs extends fm.Serializable implements RenderInitializeArgs
{
	/**
	 * Gets the audio clock rate of this rendering session.
	*/
	public int getClockRate() {
        return _clockRate;
    }
	/**
	 * Sets the audio clock rate of this rendering session.
	*/
	public void setClockRate(int value) {
        this._clockRate = value;
    }
	
	private int _clockRate;
	
	/**
	 * Gets the number of channels of this rendering session.
	*/
	public int getChannels() {
        return _channels;
    }
	/**
	 * Sets the number of channels of this rendering session.
	*/
	public void setChannels(int value) {
        this._channels = value;
    }
	
	private int _channels;
	
	/**
	 * Gets the remote media stream (if available).
	*/
	public MediaStream getRemoteStream() {
        return _remoteStream;
    }
	/**
	 * Sets the remote media stream (if available).
	*/
	public void setRemoteStream(MediaStream value) {
        this._remoteStream = value;
    }
	
	/**
	 * May be null when no remote stream is available.
	 */
	private MediaStream _remoteStream;
	
	/**
	 * Gets the local media stream (if available).
	*/
	public LocalMediaStream getLocalStream() {
        return _localStream;
    }
	/**
	 * Sets the local media stream (if available).
	*/
	public void setLocalStream(LocalMediaStream value) {
        this._localStream = value;
    }
	
	/**
	 * May be null when no local stream is available.
	 */
	private LocalMediaStream _localStream;
	/**
	 * Converts an audio render initialize args JSON string into an AudioRenderInitializeArgs object.
	 * 
	 * @param initializeArgsJson An AudioRenderInitializeArgs object as a JSON string.
	 * @return An AudioRenderInitializeArgs object.
	*/
	public static AudioRenderInitializeArgs fromJson(String initializeArgsJson) throws Exception {
		return Serializer.deserializeAudioRenderInitializeArgs(initializeArgsJson);
	}
	
	/**
	 * Converts this AudioRenderInitializeArgs object into a JSON string.
	 * 
	 * @return An AudioRenderInitializeArgs object as a JSON string.
	*/
	public String toJson() {
		return toJson(this);
	}
	
	/**
	 * Converts an AudioRenderInitializeArgs object to a JSON string.
	 * 
	 * @param audioRenderInitializeArgs An AudioRenderInitializeArgs object.
	 * @return An AudioRenderInitializeArgs object as a JSON string.
	*/
	public static String toJson(AudioRenderInitializeArgs audioRenderInitializeArgs) {
		return Serializer.serializeAudioRenderInitializeArgs(audioRenderInitializeArgs);
	}
}
