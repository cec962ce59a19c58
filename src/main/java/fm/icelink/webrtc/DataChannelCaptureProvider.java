package fm.icelink.webrtc;

/**
 * Base for data-channel sources; frames are received messages.
 */
public abstract class DataChannelCaptureProvider extends CaptureProvider<DataChannelCaptureProvider, Object, DataChannelBuffer>
{
}
