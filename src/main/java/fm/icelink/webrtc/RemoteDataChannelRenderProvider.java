package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.StreamFormat;

/**
 * The data-channel sender of one link: encodes each message with the negotiated format and sends
 * it as RTP with the channel's SSRC.
 */
public class RemoteDataChannelRenderProvider
{
    private Conference _conference;
    private Link _link;
    private StreamFormat _format;
    private DataChannelRegistration _registration;
    private DataChannelCodec _encoder;
    private RtpMediaStream.RtpSender _sender;

    public RemoteDataChannelRenderProvider(Conference conference, Link link, DataChannelStream stream, StreamFormat format, DataChannelRegistration registration)
    {
        _conference = conference;
        _link = link;
        _format = format;
        _registration = registration;
        _sender = new RtpMediaStream.RtpSender(link, stream);
    }

    /**
     * Creates the encoder, with the negotiated payload type.
     */
    void initializeInternal(DataChannelRenderInitializeArgs initializeArgs) throws Exception
    {
        // The encoder is created per sender, for this link's peer.
        _encoder = _registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
        // Overrides the codec's own payload type, so sent packets match the negotiated format.
        _encoder.setPayloadType(_format.getPayloadType());
    }

    /**
     * Sends the message to the peer with the channel's SSRC.
     */
    void render(DataChannelBuffer buffer) throws Exception
    {
        // Requires initializeInternal first, since the encoder is null until then.
        _sender.send(_encoder, _encoder.encode(buffer.getData()), buffer.getSynchronizationSource());
    }
}
