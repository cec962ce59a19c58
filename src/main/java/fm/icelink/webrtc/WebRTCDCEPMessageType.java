package fm.icelink.webrtc;

/**
 * These are the first-byte codes of DCEP messages.
 */
class WebRTCDCEPMessageType
{
	public static byte _dataChannelAck = (byte)0x02;

	public static byte _dataChannelOpen = (byte)0x03;
}
