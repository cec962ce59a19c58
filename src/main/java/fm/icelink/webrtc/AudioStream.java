package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;

/**
 * An audio stream: sends the local audio capture provider's frames to each linked peer and plays
 * the peer's audio with a render provider from the local stream's CreateAudioRenderProvider.
 */
public class AudioStream extends RtpMediaStream<AudioRegistration, AudioCodec, AudioCaptureProvider, AudioBuffer, AudioRenderProvider>
{
    /**
     * Initializes a new AudioStream; it offers the audio codecs registered so far.
     * @param localStream The local media stream to send from and render with.
     */
    public AudioStream(LocalMediaStream localStream) throws Exception
    {
        super(StreamType.Audio, AudioRegistration.class, localStream);
    }

    AudioCaptureProvider getLocalCaptureProvider()
    {
        return getLocalStream().getAudioCaptureProvider();
    }

    /**
     * Registers an audio codec.
     * @param encodingName      The encoding name, e.g. "opus".
     * @param clockRate         The clock rate, e.g. 48000.
     * @param channels          The channel count.
     * @param staticPayloadType The static payload type, or -1 for a dynamic one.
     * @param createCodec       Makes a new codec instance.
     * @param preferred         True to offer it before the codecs that are not preferred.
     */
    public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec, boolean preferred) throws Exception
    {
        // The registration carries the channel count and the factory; register fills in name,
        // rate, payload type and preference.
        AudioRegistration item = new AudioRegistration();
        item.setChannels(channels);
        item.setCreateCodecCallback(createCodec);
        register(item, encodingName, clockRate, staticPayloadType, preferred);
    }

    AudioRenderProvider createSender(StreamLinkUpArgs e, AudioCodec encoder)
    {
        // The outgoing side of each link is a render provider bound to that link and the chosen
        // encoder.
        return new RemoteAudioRenderProvider(e.getLink(), this, encoder);
    }

    AudioCaptureProvider createReceiver(StreamLinkUpArgs e, ArrayList<AudioCodec> decoders, AudioRenderProvider sender)
    {
        // The incoming side reads the link's stream index, can decode with any of the negotiated
        // decoders, and buffers by the jitter settings.
        return new RemoteAudioCaptureProvider(e.getLink(), e.getStreamIndex(), decoders.toArray(new AudioCodec[0]), JitterBufferLength, JitterBufferMaxLength);
    }

    AudioRenderProvider createRenderProvider(MediaStream remoteStream, AudioCaptureProvider receiver, String peerId) throws Exception
    {
        // The received audio is added to the remote stream before the render provider callback
        // sees that stream.
        remoteStream.addAudioTrack(MediaStreamTrack.fromAudioCapture(receiver, false));
        return callCreateRenderProvider(getLocalStream().getCreateAudioRenderProvider(), new CreateAudioRenderProviderArgs(), remoteStream, peerId);
    }

    void initialize(AudioRenderProvider renderProvider, AudioCodec decoder, MediaStream remoteStream) throws Exception
    {
        AudioRenderInitializeArgs initializeArgs = initializeArgs(new AudioRenderInitializeArgs(), decoder, remoteStream);
        // The render provider plays at the decoder's channel count.
        initializeArgs.setChannels(decoder.getChannels());
        renderProvider.initializeInternal(initializeArgs);
    }
}
