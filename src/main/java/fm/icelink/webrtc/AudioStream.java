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
        AudioRegistration item = new AudioRegistration();
        item.setEncodingName(encodingName);
        item.setClockRate(clockRate);
        item.setChannels(channels);
        item.setStaticPayloadType(staticPayloadType);
        item.setCreateCodecCallback(createCodec);
        item.setPreferred(preferred);
        register(item);
    }

    AudioCodec createCodec(AudioRegistration registration, CodecUsage usage, StreamLinkUpArgs e) throws Exception
    {
        return registration.createCodec(usage, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
    }

    AudioCaptureProvider getLocalCaptureProvider()
    {
        return getLocalStream().getAudioCaptureProvider();
    }

    AudioRenderProvider createSender(StreamLinkUpArgs e, AudioCodec encoder)
    {
        return new RemoteAudioRenderProvider(e.getLink(), this, encoder);
    }

    AudioCaptureProvider createReceiver(StreamLinkUpArgs e, ArrayList<AudioCodec> decoders, AudioRenderProvider sender)
    {
        return new RemoteAudioCaptureProvider(e.getLink(), e.getStreamIndex(), decoders.toArray(new AudioCodec[0]), JitterBufferLength, JitterBufferMaxLength);
    }

    AudioRenderProvider createRenderProvider(StreamLinkUpArgs e, AudioCaptureProvider receiver, AudioCodec decoder) throws Exception
    {
        MediaStream remoteStream = new MediaStream();
        remoteStream.addAudioTrack(MediaStreamTrack.fromAudioCapture(receiver, false));
        if (getLocalStream().getCreateAudioRenderProvider() == null)
            return null;

        CreateAudioRenderProviderArgs createArgs = new CreateAudioRenderProviderArgs();
        createArgs.setLocalStream(getLocalStream());
        createArgs.setRemoteStream(remoteStream);
        createArgs.setPeerId(e.getLink().getPeerId());
        AudioRenderProvider renderProvider = getLocalStream().getCreateAudioRenderProvider().invoke(createArgs);
        if (renderProvider != null)
        {
            AudioRenderInitializeArgs initializeArgs = new AudioRenderInitializeArgs();
            initializeArgs.setClockRate(decoder.getClockRate());
            initializeArgs.setChannels(decoder.getChannels());
            initializeArgs.setLocalStream(getLocalStream());
            initializeArgs.setRemoteStream(remoteStream);
            renderProvider.initializeInternal(initializeArgs);
        }
        return renderProvider;
    }

    void render(AudioRenderProvider renderProvider, AudioBuffer frame) throws Exception
    {
        renderProvider.renderInternal(frame);
    }

    void destroy(AudioRenderProvider renderProvider) throws Exception
    {
        renderProvider.destroyInternal();
    }
}
