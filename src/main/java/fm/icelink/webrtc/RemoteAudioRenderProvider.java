package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * The sender of an audio link: encodes the local frames meant for the peer and sends them as RTP.
 */
class RemoteAudioRenderProvider extends AudioRenderProvider
{
    private AudioCodec _encoder;
    private RtpMediaStream.RtpSender _sender;

    public RemoteAudioRenderProvider(Link link, AudioStream stream, AudioCodec encoder)
    {
        _encoder = encoder;
        _sender = new RtpMediaStream.RtpSender(link, stream);
    }

    public void initialize(AudioRenderInitializeArgs renderArgs)
    {
    }

    public void render(AudioBuffer audioBuffer) throws Exception
    {
        // Encodes and sends on the calling thread, and an encoding exception reaches the caller.
        _sender.send(_encoder, _encoder.encode(audioBuffer));
    }

    public void destroy() throws Exception
    {
        // Only the encoder is destroyed here.
        _encoder.destroyInternal();
    }
}
