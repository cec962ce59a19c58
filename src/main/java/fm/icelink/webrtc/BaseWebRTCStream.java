package fm.icelink.webrtc;

import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Base of the library's streams.
 */
public class BaseWebRTCStream extends Stream
{
    /**
     * @param offerDtls True to enable DTLS negotiation, false for plain RTP/RTCP.
     */
    public BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls)
    {
        // Hands everything to Stream unchanged; this class adds no state of its own.
        super(type, protocol, formats, offerDtls);
    }
}
