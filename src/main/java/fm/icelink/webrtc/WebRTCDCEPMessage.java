package fm.icelink.webrtc;

/**
 * A data channel establishment protocol message; its first byte is the message type.
 */
abstract class WebRTCDCEPMessage
{
    /**
     * No setter exists; subclasses in this package assign the type directly.
     */
    byte __messageType;

    public byte getMessageType()
    {
        return __messageType;
    }

    public abstract byte[] getBytes();
}
