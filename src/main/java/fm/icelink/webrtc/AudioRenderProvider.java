package fm.icelink.webrtc;

/**
 * Base for audio sinks: applies mute and volume to each buffer before the subclass render, and
 * guarantees initialize and destroy each run at most once.
 */
public abstract class AudioRenderProvider extends RenderProvider<AudioBuffer>
{
	private fm.SingleAction<AudioRenderMutedArgs> _onMuted;
	/**
	 * Adds a handler triggered when the render provider is muted.
	 * 
	 * @param value A Muted event handler.
	*/
	public fm.SingleAction<AudioRenderMutedArgs> addOnMuted(fm.SingleAction<AudioRenderMutedArgs> value) {
        // Returns the handler passed in so callers can keep it for a later removeOnMuted.
        _onMuted = (fm.SingleAction<AudioRenderMutedArgs>)fm.Delegate.combine(_onMuted, value);
        return value;
    }
	/**
	 * Removes a handler triggered when the render provider is muted.
	 * 
	 * @param value A Muted event handler.
	*/
	public void removeOnMuted(fm.SingleAction<AudioRenderMutedArgs> value) {
        _onMuted = (fm.SingleAction<AudioRenderMutedArgs>)fm.Delegate.remove(_onMuted, value);
    }
	
	private fm.SingleAction<AudioRenderUnmutedArgs> _onUnmuted;
	/**
	 * Adds a handler triggered when the render provider is unmuted.
	 * 
	 * @param value An Unmuted event handler.
	*/
	public fm.SingleAction<AudioRenderUnmutedArgs> addOnUnmuted(fm.SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = (fm.SingleAction<AudioRenderUnmutedArgs>)fm.Delegate.combine(_onUnmuted, value);
        return value;
    }
	/**
	 * Removes a handler triggered when the render provider is unmuted.
	 * 
	 * @param value An Unmuted event handler.
	*/
	public void removeOnUnmuted(fm.SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = (fm.SingleAction<AudioRenderUnmutedArgs>)fm.Delegate.remove(_onUnmuted, value);
    }
	
	/**
	 * Volatile because it is written by the rendering thread and may be read from others without a
	 * lock.
	 */
	private volatile boolean __isRendering;
	private boolean __isMuted;
	private Object __mutedLock = new Object();
	private float __volume = 1;
	private int __clockRate;
	/**
	 * Gets the audio clock rate of this session.
	*/
	public int getClockRate() {
        return __clockRate;
    }
	
	private int __channels;
	/**
	 * Gets the number of channels of this session.
	*/
	public int getChannels() {
        return __channels;
    }
	
	private boolean __initialized;
	/**
	 * Gets a value indicating whether this instance is initialized.
	*/
	public boolean getIsInitialized() {
		synchronized (__initializedLock) {
			return __initialized;
			}
    }
	
	private boolean __destroyed;
	/**
	 * Gets a value indicating whether this instance is destroyed.
	*/
	public boolean getIsDestroyed() {
		synchronized (__destroyedLock) {
			return __destroyed;
			}
    }
	
	private Object __initializedLock;
	private Object __destroyedLock;
	/**
	 * Gets a value indicating whether this instance is currently rendering.
	*/
	public boolean getIsRendering() {
        return __isRendering;
    }
	
	/**
	 * Initializes a new instance of the AudioRenderProvider class.
	*/
	protected AudioRenderProvider() {
		__initialized = false;
		__destroyed = false;
		__initializedLock = new Object();
		__destroyedLock = new Object();
		}
	
	/**
	 * Gets a value indicating whether this instance is muted.
	*/
	public boolean getIsMuted() {
		synchronized (__mutedLock) {
			return __isMuted;
			}
    }
	
	/**
	 * Mutes this render provider.
	 * 
	 * @return Whether the render provider was muted by the function.
	*/
	public boolean mute() {
		synchronized (__mutedLock) {
			if (__isMuted) {
				return false;
				}
			__isMuted = true;
			}
		// Copies the delegate first so a concurrent remove cannot null it between the check and
		// the invoke.
		fm.SingleAction<AudioRenderMutedArgs> handler = _onMuted;
		if (handler != null) {
			AudioRenderMutedArgs mutedArgs = new AudioRenderMutedArgs();
			mutedArgs.setRenderProvider(this);
			handler.invoke(mutedArgs);
			}
		return true;
		}
	
	/**
	 * Unmutes this render provider.
	 * 
	 * @return Whether the render provider was unmuted by the function.
	*/
	public boolean unmute() {
		synchronized (__mutedLock) {
			if (!__isMuted) {
				return false;
				}
			__isMuted = false;
			}
		fm.SingleAction<AudioRenderUnmutedArgs> handler = _onUnmuted;
		if (handler != null) {
			AudioRenderUnmutedArgs unmutedArgs = new AudioRenderUnmutedArgs();
			unmutedArgs.setRenderProvider(this);
			handler.invoke(unmutedArgs);
			}
		return true;
		}
	
	/**
	 * Gets the volume.
	*/
	public float getVolume() {
        return __volume;
    }
	/**
	 * Sets the volume (negative values are raised to 0).
	*/
	public void setVolume(float value) {
        // Clamps at zero only; values above 1 amplify and rely on clipping in renderInternal.
        __volume = fm.MathAssistant.max(value, 0f);
    }
	
	/**
	 * State is set and the subclass initialize runs while holding the lock, so a second caller
	 * waits and then gets false; if initialize throws, the instance still counts as initialized.
	 */
	boolean initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception {
		synchronized (__initializedLock) {
			if (__initialized) {
				return false;
				}
			__initialized = true;
			__clockRate = renderArgs.getClockRate();
			__channels = renderArgs.getChannels();
			initialize(renderArgs);
			}
		return true;
		}
	
	/**
	 * Initialize the render provider.
	 * 
	 * @param renderArgs The render initialize arguments for this session.
	*/
	public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception ;
	
	/**
	 * Muted buffers are silenced in place and unit volume is left untouched; the rendering flag is
	 * cleared in finally even if render throws.
	 */
	void renderInternal(AudioBuffer audioBuffer) throws Exception {
		try {
			__isRendering = true;
			if (getIsMuted()) {
				audioBuffer.mute();
				}
			else if (getVolume() != 1) {
				// scale each 16-bit PCM sample and clip it to the short range
				for (int i = audioBuffer.getIndex(); i < audioBuffer.getIndex() + audioBuffer.getLength(); i += 2) {
					// Steps two bytes per sample; e.g. a sample of 20000 at volume 2 becomes 40000
					// and is clipped to 32767 before the cast to short.
					float sample = SoundUtility.readPcmShort(audioBuffer.getData(), i);
					sample *= getVolume();
					if (sample > Short.MAX_VALUE) {
						sample = Short.MAX_VALUE;
						}
					if (sample < Short.MIN_VALUE) {
						sample = Short.MIN_VALUE;
						}
					SoundUtility.writePcmShort((short)sample, audioBuffer.getData(), i);
					}
				}
			render(audioBuffer);
			}
		finally {
			__isRendering = false;
			}
		}
	
	/**
	 * Render an audio frame on this provider.
	 * 
	 * @param audioBuffer The audio buffer to render from.
	*/
	public abstract void render(AudioBuffer audioBuffer) throws Exception ;
	
	/**
	 * Marks destroyed before calling destroy, so a throwing destroy is never retried.
	 */
	boolean destroyInternal() throws Exception {
		synchronized (__destroyedLock) {
			if (__destroyed) {
				return false;
				}
			__destroyed = true;
			destroy();
			return true;
			}
		}
	
	/**
	 * Destroy this render provider.
	*/
	public abstract void destroy() throws Exception ;
}
