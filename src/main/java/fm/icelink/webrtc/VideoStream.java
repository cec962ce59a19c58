package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;

/**
 * A video stream: sends the local video capture provider's frames to each linked peer and renders
 * the peer's video with a render provider from the local stream's CreateVideoRenderProvider.
 */
public class VideoStream extends RtpMediaStream<VideoRegistration, VideoCodec, VideoCaptureProvider, VideoBuffer, VideoRenderProvider>
{
    /**
     * Initializes a new VideoStream; it offers the video codecs registered so far.
     * @param localStream The local media stream to send from and render with.
     */
    public VideoStream(LocalMediaStream localStream) throws Exception
    {
        super(StreamType.Video, VideoRegistration.class, localStream);
    }

    VideoCaptureProvider getLocalCaptureProvider()
    {
        // Read from the local stream on every call, so a provider swapped on it is picked up.
        return getLocalStream().getVideoCaptureProvider();
    }

    public static String getVp8EncodingName()
    {
        return "VP8";
    }

    public static String getH264EncodingName()
    {
        return "H264";
    }

    public static String getRedEncodingName()
    {
        return "red";
    }

    public static String getUlpFecEncodingName()
    {
        return "ulpfec";
    }

    /**
     * Registers a video codec; red and ulpfec are offered only when registered too.
     * @param encodingName      The encoding name, e.g. "VP8".
     * @param clockRate         The clock rate, e.g. 90000.
     * @param staticPayloadType The static payload type, or -1 for a dynamic one.
     * @param createCodec       Makes a new codec instance.
     * @param preferred         True to offer it before the codecs that are not preferred.
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception
    {
        VideoRegistration item = new VideoRegistration();
        item.setCreateCodecCallback(createCodec);
        // Only the callback is stored here. Codecs are built later, one per createCodec call.
        register(item, encodingName, clockRate, staticPayloadType, preferred);
    }

    VideoRenderProvider createSender(StreamLinkUpArgs e, VideoCodec encoder)
    {
        // The sender is typed as a render provider, but createReceiver casts it back to
        // RemoteVideoRenderProvider, so it must keep that type.
        return new RemoteVideoRenderProvider(e.getLink(), this, encoder);
    }

    VideoCaptureProvider createReceiver(StreamLinkUpArgs e, ArrayList<VideoCodec> decoders, VideoRenderProvider sender) throws Exception
    {
        // The decoder list is copied into an array. A sender of any other type makes the cast
        // throw ClassCastException.
        return new RemoteVideoCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), decoders.toArray(new VideoCodec[0]), (RemoteVideoRenderProvider) sender, JitterBufferLength, JitterBufferMaxLength);
    }

    VideoRenderProvider createRenderProvider(MediaStream remoteStream, VideoCaptureProvider receiver, String peerId) throws Exception
    {
        // The track is added before the render provider is made, so the create callback receives a
        // remote stream that already holds it.
        remoteStream.addVideoTrack(MediaStreamTrack.fromVideoCapture(receiver, false));
        return callCreateRenderProvider(getLocalStream().getCreateVideoRenderProvider(), new CreateVideoRenderProviderArgs(), remoteStream, peerId);
    }

    void initialize(VideoRenderProvider renderProvider, VideoCodec decoder, MediaStream remoteStream) throws Exception
    {
        // The boolean result is dropped, so a provider that is already initialized is left as it
        // was.
        renderProvider.initializeInternal(initializeArgs(new VideoRenderInitializeArgs(), decoder, remoteStream));
    }
}
