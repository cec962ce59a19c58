package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;

/**
 * The data-channel receiver of one link: decodes the RTP of its stream index with the codec of
 * each packet's payload type and raises each message with the SSRC it came with.
 */
public class RemoteDataChannelCaptureProvider extends DataChannelCaptureProvider
{
    private Link _link;
    private int _streamIndex;
    private DataChannelCodec[] _codecs;
    /**
     * One handler instance, so removeOnReceiveRTP finds the one that was added.
     */
    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP = new SingleAction<LinkReceiveRTPArgs>()
    {
        public void invoke(LinkReceiveRTPArgs e)
        {
            receiveRTP(e);
        }
    };

    /**
     * @param renderProvider The same link's sender; data channels send no feedback to it.
     */
    public RemoteDataChannelCaptureProvider(Link link, int streamIndex, DataChannelCodec[] codecs, RemoteDataChannelRenderProvider renderProvider)
    {
        _link = link;
        _streamIndex = streamIndex;
        _codecs = codecs;
    }

    public Link getLink()
    {
        return _link;
    }

    public void initialize(Object initializeArgs)
    {
    }

    public void destroy()
    {
    }

    /**
     * Subscribes to the link's RTP; the handler is removed first, so it is never added twice.
     */
    public boolean start()
    {
        _link.removeOnReceiveRTP(_onReceiveRTP);
        _link.addOnReceiveRTP(_onReceiveRTP);
        return true;
    }

    public void stop()
    {
        _link.removeOnReceiveRTP(_onReceiveRTP);
    }

    public String[] getDeviceNames()
    {
        return new String[0];
    }

    public String getLabel()
    {
        return "Remote Data Channel";
    }

    private void receiveRTP(LinkReceiveRTPArgs e)
    {
        // The link raises RTP for every stream, and this receiver takes only its own index.
        if (e.getStreamIndex() != _streamIndex)
            return;

        RTPPacket packet = e.getPacket();
        // Only the first codec with the packet's payload type is used, and a packet that no codec
        // matches is ignored.
        for (DataChannelCodec codec : _codecs)
        {
            if (codec.getPayloadType() == packet.getPayloadType())
            {
                try
                {
                    byte[] encodedFrame = codec.depacketize(packet);
                    if (encodedFrame != null)
                    {
                        // The packet's SSRC goes with the data, so the message stays tied to its
                        // channel.
                        raiseFrame(new DataChannelBuffer(packet.getSynchronizationSource(), codec.decode(encodedFrame)));
                    }
                }
                catch (Exception ex)
                {
                    // A packet that fails to decode is logged and dropped, and later packets are
                    // still handled.
                    Log.error("Could not decode data-channel packet.", ex);
                }
                return;
            }
        }
    }
}
