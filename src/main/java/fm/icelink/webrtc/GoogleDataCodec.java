/*
 * Encodes each message as UTF-8 bytes and sends them as one RTP packet with the marker set, so
 * depacketize returns each packet's payload at once as a complete frame.
 */
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.nio.charset.StandardCharsets;

/**
 * The built-in "google-data" codec: one UTF-8 message per RTP packet.
 */
public class GoogleDataCodec extends DataChannelCodec
{
    public byte[] encode(String data)
    {
        // A null message throws NullPointerException here.
        return data.getBytes(StandardCharsets.UTF_8);
    }

    public String decode(byte[] encodedFrame)
    {
        return new String(encodedFrame, StandardCharsets.UTF_8);
    }

    public RTPPacket[] packetize(byte[] encodedFrame)
    {
        RTPPacket packet = new RTPPacket();
        packet.setPayload(encodedFrame);
        packet.setMarker(true);
        return new RTPPacket[] { packet };
    }

    public byte[] depacketize(RTPPacket packet)
    {
        return packet.getPayload();
    }
}
