package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * What audio, video and data-channel codecs share: the usage, link and peer they serve, the
 * encoding name, clock rate and negotiated payload type, and the RTP packetization.
 */
public abstract class Codec
{
    private CodecUsage _usage;
    private Conference _conference;
    private Link _link;
    private String _peerId;
    private Object _peerState;
    private String _encodingName;
    private int _clockRate;
    private int _payloadType;

    /**
     * Sets every field except the payload type, which stays 0 until setPayloadType is called.
     * DataChannelRegistration calls this right after its callback builds the codec, passing its
     * own encoding name and clock rate, so getKey then matches the registration's key.
     */
    void initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate)
    {
        _usage = usage;
        _conference = conference;
        _link = link;
        _peerId = peerId;
        _peerState = peerState;
        _encodingName = encodingName;
        _clockRate = clockRate;
    }

    public CodecUsage getUsage()
    {
        return _usage;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public Link getLink()
    {
        return _link;
    }

    public String getPeerId()
    {
        return _peerId;
    }

    public Object getPeerState()
    {
        return _peerState;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public int getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(int value)
    {
        _payloadType = value;
    }

    /**
     * Gets the key of the registration the codec was made from, e.g. "VP8/90000".
     */
    public String getKey()
    {
        return _encodingName + "/" + _clockRate;
    }

    /**
     * Splits an encoded frame into RTP packets; the sender sets SSRC, sequence number and
     * timestamp.
     */
    public abstract RTPPacket[] packetize(byte[] encodedFrame) throws Exception;

    /**
     * Collects packets; returns the encoded frame once it is whole, null until then.
     */
    public abstract byte[] depacketize(RTPPacket packet) throws Exception;

    /**
     * Handles RTCP from the peer, e.g. a PLI that asks an encoder for a keyframe.
     */
    public void processRTCP(RTCPPacket[] packets)
    {
    }

    /**
     * Releases the codec's resources.
     */
    public void destroy() throws Exception
    {
    }

    /**
     * Package-private path to destroy; anything destroy throws reaches the caller.
     */
    void destroyInternal() throws Exception
    {
        destroy();
    }
}
