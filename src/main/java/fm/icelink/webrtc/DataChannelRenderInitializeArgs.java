package fm.icelink.webrtc;

/**
 * Arguments for initializing a data-channel sender; it needs none yet.
 */
public class DataChannelRenderInitializeArgs
{
}
