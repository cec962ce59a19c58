package fm.icelink.webrtc;

import fm.icelink.Link;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;

/**
 * The sender of a video link: encodes the local frames meant for the peer and sends them as RTP.
 */
class RemoteVideoRenderProvider extends VideoRenderProvider
{
    private VideoCodec _encoder;
    private RtpMediaStream.RtpSender _sender;
    private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();

    public RemoteVideoRenderProvider(Link link, VideoStream stream, VideoCodec encoder)
    {
        _encoder = encoder;
        _sender = new RtpMediaStream.RtpSender(link, stream);
    }

    /**
     * Queues RTCP from the peer (e.g. a PLI); the encoder gets it before the next encode.
     */
    void enqueueRtcpPackets(RTCPPacket[] packets)
    {
        synchronized (_rtcpPackets)
        {
            for (RTCPPacket packet : packets)
            {
                _rtcpPackets.add(packet);
            }
        }
    }

    public void initialize(VideoRenderInitializeArgs renderArgs)
    {
    }

    public void render(VideoBuffer videoBuffer) throws Exception
    {
        RTCPPacket[] packets;
        // Take and clear the queue under the lock, then hand the packets to the encoder outside
        // it. This way enqueueRtcpPackets never waits on an encode, and packets queued meanwhile
        // go with the next frame.
        synchronized (_rtcpPackets)
        {
            packets = _rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
        }
        if (packets.length > 0)
        {
            _encoder.processRTCP(packets);
        }
        // The sender drops a null encoded frame, so an encode that yields nothing sends nothing.
        _sender.send(_encoder, _encoder.encode(videoBuffer));
    }

    public void destroy() throws Exception
    {
        _encoder.destroyInternal();
    }

    public Object getControl()
    {
        return null;
    }
}
