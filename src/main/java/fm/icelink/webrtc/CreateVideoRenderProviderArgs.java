package fm.icelink.webrtc;

/**
 * Passed to LocalMediaStream's CreateVideoRenderProvider when a remote video track arrives.
 */
public class CreateVideoRenderProviderArgs extends CreateRenderProviderArgs
{
}
