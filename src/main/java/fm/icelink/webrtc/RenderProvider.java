package fm.icelink.webrtc;

/**
 * Base of the audio and video render providers: what a stream calls to render a frame and to
 * destroy the provider.
 */
public abstract class RenderProvider<TBuffer>
{
    abstract void renderInternal(TBuffer frame) throws Exception;

    /**
     * Called at link down; RtpMediaStream ignores the returned value.
     */
    abstract boolean destroyInternal() throws Exception;
}
