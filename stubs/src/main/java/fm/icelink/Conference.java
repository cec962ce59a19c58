// Stand-in for the maker's peer-link library: a conference of local streams and its peer links.
package fm.icelink;

import fm.Delegate;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Negotiates links with real SDP text, but signalling stays the application's: each offer or
 * answer is handed out through onLinkOfferAnswer, and the application delivers it to the peer
 * conference with receiveOfferAnswer. When the offerer takes the answer, the two links (found
 * through the ice-ufrag in the answer) are joined in-process and both come up.
 */
@SuppressWarnings("unchecked")
public class Conference
{
    private Stream[] _streams;
    private HashMap<String, Link> _links = new HashMap<String, Link>();
    private volatile SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;

    public Conference(Stream[] streams)
    {
        _streams = streams;
    }

    public Stream[] getStreams()
    {
        return _streams;
    }

    /** The link to peerId, or null when there is none. */
    public Link getLink(String peerId)
    {
        synchronized (_links)
        {
            return _links.get(peerId);
        }
    }

    public synchronized void addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onLinkOfferAnswer = (SingleAction<LinkOfferAnswerArgs>) Delegate.combine(_onLinkOfferAnswer, value);
    }

    /** Starts a link to peerId as the offerer. */
    public void link(String peerId)
    {
        try
        {
            Link link = createLink(peerId, null);
            HashSet<Integer> usedPayloadTypes = new HashSet<Integer>();
            for (Stream stream : _streams)
            {
                for (StreamFormat format : stream.getFormats())
                {
                    usedPayloadTypes.add(format.getPayloadType());
                }
            }
            int dynamicPayloadType = 96;
            StringBuilder sdp = new StringBuilder(sessionText(link));
            for (Stream stream : _streams)
            {
                ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
                for (StreamFormat format : stream.getFormats())
                {
                    int payloadType = format.getPayloadType();
                    if (payloadType == -1)
                    {
                        while (usedPayloadTypes.contains(dynamicPayloadType))
                        {
                            dynamicPayloadType++;
                        }
                        payloadType = dynamicPayloadType;
                        usedPayloadTypes.add(payloadType);
                    }
                    rtpMaps.add(new SDPRtpMapAttribute(payloadType, format.getEncodingName(), format.getClockRate(), format.getEncodingParameters()));
                }
                sdp.append(mediaDescription(StringExtensions.toLower(stream.getType().toString()), stream.getOfferDtls() ? "UDP/TLS/RTP/SAVPF" : "RTP/AVPF", rtpMaps, null));
            }
            sendOfferAnswer(link, new OfferAnswer(sdp.toString(), true));
        }
        catch (Exception ex)
        {
            Log.error("Could not create offer.", ex);
        }
    }

    /**
     * Takes an offer (creates the answering link and hands out the answer) or an answer (completes
     * the offering link; both links come up).
     */
    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId)
    {
        try
        {
            SDPMessage sdpMessage = SDPMessage.parse(offerAnswer.getSdpMessage());
            if (offerAnswer.getIsOffer())
            {
                Link link = createLink(peerId, offerAnswer);
                sendOfferAnswer(link, new OfferAnswer(buildAnswer(link, sdpMessage), false));
                return;
            }
            Link link = getLink(peerId);
            if (link != null)
            {
                link.setRemoteOfferAnswer(offerAnswer);
                Matcher iceUfrag = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(offerAnswer.getSdpMessage());
                Link peer = iceUfrag.find() ? link.pair(iceUfrag.group(1)) : null;
                if (peer != null)
                {
                    raiseLinkUp(link, sdpMessage);
                    peer.getConference().raiseLinkUp(peer, sdpMessage);
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not receive offer/answer.", ex);
        }
    }

    /** Closes the link to peerId and its peer link; the streams on both sides get link down. */
    public void unlink(String peerId)
    {
        Link link = getLink(peerId);
        if (link != null)
        {
            close(link);
        }
    }

    private void close(Link link)
    {
        synchronized (_links)
        {
            if (!_links.remove(link.getPeerId(), link))
            {
                return;
            }
        }
        Link peer = link.close();
        for (Stream stream : _streams)
        {
            stream.raiseLinkDown(new StreamLinkDownArgs(link));
        }
        if (peer != null)
        {
            peer.getConference().close(peer);
        }
    }

    private Link createLink(String peerId, OfferAnswer remoteOfferAnswer)
    {
        Link link = new Link(this, peerId, remoteOfferAnswer);
        synchronized (_links)
        {
            _links.put(peerId, link);
        }
        for (Stream stream : _streams)
        {
            stream.raiseLinkInit(new StreamLinkInitArgs(link));
        }
        return link;
    }

    /** The link's own handlers may rewrite the SDP before the conference hands it out. */
    private void sendOfferAnswer(Link link, OfferAnswer offerAnswer)
    {
        LinkOfferAnswerArgs args = new LinkOfferAnswerArgs(link, offerAnswer);
        link.raiseOfferAnswer(args);
        Stream.raise(_onLinkOfferAnswer, args);
    }

    private static String sessionText(Link link)
    {
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + link.getIceUfrag() + "\r\n";
    }

    /** A section listing rtpMaps; with none, a rejected section (port 0) listing rejectedFormats. */
    private static String mediaDescription(String mediaType, String protocol, ArrayList<SDPRtpMapAttribute> rtpMaps, String[] rejectedFormats)
    {
        ArrayList<String> formats = new ArrayList<String>();
        for (SDPRtpMapAttribute rtpMap : rtpMaps)
        {
            formats.add(Integer.toString(rtpMap.getPayloadType()));
        }
        boolean rejected = rtpMaps.isEmpty() && rejectedFormats != null;
        SDPMediaDescription description = new SDPMediaDescription(new SDPMedia(mediaType, rejected ? 0 : 9, protocol, rejected ? rejectedFormats : formats.toArray(new String[0])));
        for (SDPRtpMapAttribute rtpMap : rtpMaps)
        {
            description.addMediaAttribute(rtpMap);
        }
        return description.toString();
    }

    /** Keeps, per offered section, the offered formats that the local stream at that index also has. */
    private String buildAnswer(Link link, SDPMessage offer)
    {
        StringBuilder sdp = new StringBuilder(sessionText(link));
        SDPMediaDescription[] offered = offer.getMediaDescriptions();
        for (int i = 0; i < offered.length; i++)
        {
            SDPMedia media = offered[i].getMedia();
            Stream stream = i < _streams.length && Global.equals(StringExtensions.toLower(_streams[i].getType().toString()), media.getMediaType()) ? _streams[i] : null;
            ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
            for (SDPRtpMapAttribute rtpMap : rtpMaps(offered[i]))
            {
                if (stream != null && hasFormat(stream, rtpMap))
                {
                    rtpMaps.add(rtpMap);
                }
            }
            sdp.append(mediaDescription(media.getMediaType(), media.getTransportProtocol(), rtpMaps, media.getFormats()));
        }
        return sdp.toString();
    }

    private static boolean hasFormat(Stream stream, SDPRtpMapAttribute rtpMap)
    {
        for (StreamFormat format : stream.getFormats())
        {
            if (format.getEncodingName().equalsIgnoreCase(rtpMap.getEncodingName()) && format.getClockRate() == rtpMap.getClockRate() && Global.equals(format.getEncodingParameters(), rtpMap.getEncodingParameters()))
            {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<SDPRtpMapAttribute> rtpMaps(SDPMediaDescription description)
    {
        ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
        for (SDPAttribute attribute : description.getMediaAttributes())
        {
            SDPRtpMapAttribute rtpMap = Global.tryCast(attribute, SDPRtpMapAttribute.class);
            if (rtpMap != null)
            {
                rtpMaps.add(rtpMap);
            }
        }
        return rtpMaps;
    }

    /** Each stream gets the formats of its section in the answer, or null when it was rejected. */
    private void raiseLinkUp(Link link, SDPMessage answer)
    {
        SDPMediaDescription[] answered = answer.getMediaDescriptions();
        for (int i = 0; i < _streams.length; i++)
        {
            Stream stream = _streams[i];
            Stream negotiatedStream = null;
            if (i < answered.length && answered[i].getMedia().getPort() != 0)
            {
                ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
                for (SDPRtpMapAttribute rtpMap : rtpMaps(answered[i]))
                {
                    formats.add(new StreamFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters()));
                }
                negotiatedStream = new Stream(stream.getType(), stream.getProtocol(), formats.toArray(new StreamFormat[0]), stream.getOfferDtls());
            }
            stream.raiseLinkUp(new StreamLinkUpArgs(this, link, negotiatedStream, i));
        }
    }
}
