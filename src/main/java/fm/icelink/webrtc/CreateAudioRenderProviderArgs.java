package fm.icelink.webrtc;

/**
 * Passed to LocalMediaStream's CreateAudioRenderProvider when a remote audio track arrives.
 */
public class CreateAudioRenderProviderArgs extends CreateRenderProviderArgs
{
}
