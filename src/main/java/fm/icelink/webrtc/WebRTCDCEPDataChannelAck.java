/*
 * Represents the one-byte DCEP acknowledgement message: serializing writes only the message-type
 * byte, and parsing ignores its input and returns a fresh instance.
 */
package fm.icelink.webrtc;

class WebRTCDCEPDataChannelAck extends WebRTCDCEPMessage
{
	public static byte[] getBytes(WebRTCDCEPDataChannelAck message)
	{
		return new byte[] { 
			message.getMessageType()
		};
	}

	@Override
	public byte[] getBytes()
	{
		return getBytes(this);
	}

	public static WebRTCDCEPDataChannelAck parseBytes(byte[] bytes)
	{
		return new WebRTCDCEPDataChannelAck();
	}

	public WebRTCDCEPDataChannelAck()
	{
		this.__messageType = WebRTCDCEPMessageType._dataChannelAck;
	}
}
