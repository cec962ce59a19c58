package fm.icelink.webrtc;

/**
 * Event payload for a mute; the provider is set before handlers run, so handlers can tell which
 * provider changed.
 */
public class AudioRenderMutedArgs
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
