package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

/**
 * The data-channel sender of one link: encodes each message with the negotiated format and sends
 * it as RTP with the channel's SSRC.
 */
public class RemoteDataChannelRenderProvider extends RenderProvider
{
    private Conference _conference;
    private Link _link;
    private DataChannelStream _stream;
    private StreamFormat _format;
    private DataChannelRegistration _registration;
    private DataChannelCodec _encoder;
    private int _sequenceNumber;
    private long _startTime = System.nanoTime();

    public RemoteDataChannelRenderProvider(Conference conference, Link link, DataChannelStream stream, StreamFormat format, DataChannelRegistration registration)
    {
        _conference = conference;
        _link = link;
        _stream = stream;
        _format = format;
        _registration = registration;
    }

    /**
     * Creates the encoder, with the negotiated payload type.
     */
    void initializeInternal(DataChannelRenderInitializeArgs initializeArgs) throws Exception
    {
        _encoder = _registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
        _encoder.setPayloadType(_format.getPayloadType());
    }

    /**
     * Sends the message to the peer; sequence numbers rise per packet and timestamps follow the
     * clock rate.
     */
    synchronized void render(DataChannelBuffer buffer) throws Exception
    {
        long timestamp = (long) ((System.nanoTime() - _startTime) / 1e9 * _encoder.getClockRate());
        for (RTPPacket packet : _encoder.packetize(_encoder.encode(buffer.getData())))
        {
            packet.setPayloadType((byte) _encoder.getPayloadType());
            packet.setSynchronizationSource(buffer.getSynchronizationSource());
            packet.setSequenceNumber(_sequenceNumber++);
            packet.setTimestamp(timestamp);
            _link.sendRTP(_stream, packet);
        }
    }
}
