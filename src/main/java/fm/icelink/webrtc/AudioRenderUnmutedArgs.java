package fm.icelink.webrtc;

/**
 * Event payload for an unmute; the provider is set before handlers run.
 */
public class AudioRenderUnmutedArgs
{
	/**
	 * Gets the render provider which triggered the event.
	*/
	public AudioRenderProvider getRenderProvider() {
        return _renderProvider;
    }
	/**
	 * Sets the render provider which triggered the event.
	*/
	public void setRenderProvider(AudioRenderProvider value) {
        this._renderProvider = value;
    }
	
	private AudioRenderProvider _renderProvider;
}
