// Stand-in for the maker's peer-link library: a link to one peer, joined in-process to the peer's link.
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * There is no network: every link is registered process-wide under the ice-ufrag its SDP carries,
 * and when the offerer takes the answer the two links are paired directly. Sending serializes the
 * packets to bytes and the peer link raises its receive event synchronously with packets parsed
 * back from those bytes.
 */
@SuppressWarnings("unchecked")
public class Link
{
    private static final HashMap<String, Link> _registry = new HashMap<String, Link>();
    private static long _lastId;

    private Conference _conference;
    private String _peerId;
    private volatile Object _peerState;
    private volatile OfferAnswer _remoteOfferAnswer;
    private String _iceUfrag;
    private volatile Link _peer;
    private volatile SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
    private volatile SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    private volatile SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;

    Link(Conference conference, String peerId, OfferAnswer remoteOfferAnswer)
    {
        _conference = conference;
        _peerId = peerId;
        _remoteOfferAnswer = remoteOfferAnswer;
        synchronized (_registry)
        {
            _iceUfrag = "link" + (++_lastId);
            _registry.put(_iceUfrag, this);
        }
    }

    public Conference getConference()
    {
        return _conference;
    }

    public String getPeerId()
    {
        return _peerId;
    }

    /** Set by the application; null until then. */
    public Object getPeerState()
    {
        return _peerState;
    }

    public void setPeerState(Object value)
    {
        _peerState = value;
    }

    /** The offer (on the answering side) or the answer (on the offering side) from the peer. */
    public OfferAnswer getRemoteOfferAnswer()
    {
        return _remoteOfferAnswer;
    }

    void setRemoteOfferAnswer(OfferAnswer value)
    {
        _remoteOfferAnswer = value;
    }

    String getIceUfrag()
    {
        return _iceUfrag;
    }

    /** Pairs this link with the open link named by iceUfrag and returns it, or null when none is open. */
    Link pair(String iceUfrag)
    {
        Link peer;
        synchronized (_registry)
        {
            peer = _registry.get(iceUfrag);
        }
        if (peer != null)
        {
            _peer = peer;
            peer._peer = this;
        }
        return peer;
    }

    /** Closes this side: nothing more is sent or delivered. Returns the former peer, if any. */
    Link close()
    {
        synchronized (_registry)
        {
            _registry.remove(_iceUfrag);
        }
        Link peer = _peer;
        _peer = null;
        return peer;
    }

    public synchronized void addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>) Delegate.combine(_onOfferAnswer, value);
    }

    public synchronized void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>) Delegate.remove(_onOfferAnswer, value);
    }

    void raiseOfferAnswer(LinkOfferAnswerArgs args)
    {
        Stream.raise(_onOfferAnswer, args);
    }

    public synchronized void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>) Delegate.combine(_onReceiveRTP, value);
    }

    public synchronized void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>) Delegate.remove(_onReceiveRTP, value);
    }

    public synchronized void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>) Delegate.combine(_onReceiveRTCP, value);
    }

    public synchronized void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>) Delegate.remove(_onReceiveRTCP, value);
    }

    /** Sends to the peer's stream at the same index; does nothing while the link is not up. */
    public void sendRTP(Stream stream, RTPPacket packet) throws Exception
    {
        int index = indexOf(stream);
        Link peer = _peer;
        Stream remoteStream = peer == null ? null : peer.streamAt(index);
        if (remoteStream != null)
        {
            Stream.raise(peer._onReceiveRTP, new LinkReceiveRTPArgs(remoteStream, index, RTPPacket.parseBytes(packet.getBytes())));
        }
    }

    /** Sends the packets as one compound RTCP buffer; does nothing while the link is not up. */
    public void sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception
    {
        int index = indexOf(stream);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (RTCPPacket packet : packets)
        {
            bytes.write(packet.getBytes());
        }
        Link peer = _peer;
        Stream remoteStream = peer == null ? null : peer.streamAt(index);
        if (remoteStream != null)
        {
            Stream.raise(peer._onReceiveRTCP, new LinkReceiveRTCPArgs(remoteStream, RTCPPacket.parseBytes(bytes.toByteArray())));
        }
    }

    private int indexOf(Stream stream) throws Exception
    {
        int index = Arrays.asList(_conference.getStreams()).indexOf(stream);
        if (index < 0)
        {
            throw new Exception("The stream does not belong to this link's conference.");
        }
        return index;
    }

    /** This side's stream at index, or null when this side is closed or has no such stream. */
    private Stream streamAt(int index)
    {
        Stream[] streams = _conference.getStreams();
        return _peer != null && index < streams.length ? streams[index] : null;
    }
}
