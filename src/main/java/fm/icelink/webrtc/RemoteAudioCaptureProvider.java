/*
 * start subscribes a handler to the link's RTP event and stop removes it. Each packet for this
 * stream index goes to the jitter buffer of its payload type. Packets the buffer releases are
 * depacketized and decoded by that payload type's codec, and the decoded frames are raised. The
 * two maps, codecs and buffers, are keyed by payload type and built once in the constructor.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;

import java.util.HashMap;

/**
 * The receiver of an audio link: takes the peer's RTP for its stream index through a jitter buffer
 * per payload type, decodes it and raises the frames.
 */
class RemoteAudioCaptureProvider extends AudioCaptureProvider
{
    private Link _link;
    private int _streamIndex;
    private AudioCodec[] _codecs;
    private HashMap<Integer, AudioCodec> _codecHash = new HashMap<Integer, AudioCodec>();
    /**
     * One buffer per payload type, so sequence order is tracked separately for each codec.
     */
    private HashMap<Integer, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<Integer, RemoteCaptureJitterBuffer>();
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;

    public RemoteAudioCaptureProvider(Link link, int streamIndex, AudioCodec[] codecs, int jitterBufferLength, int jitterBufferMaxLength)
    {
        _link = link;
        _streamIndex = streamIndex;
        _codecs = codecs;
        for (AudioCodec codec : codecs)
        {
            _codecHash.put(codec.getPayloadType(), codec);
            _jitterBufferHash.put(codec.getPayloadType(), new RemoteCaptureJitterBuffer("audio", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));
        }

        final RemoteAudioCaptureProvider provider = this;
        // The handler is kept in a field, so start and stop pass the same instance to add and
        // remove.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { provider.onLinkReceiveRTP(e); } };
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e)
    {
        try
        {
            // A payload type with no registered codec has no buffer, so it yields null here and
            // its packet is ignored; while muted, packets are dropped before they reach a buffer.
            RemoteCaptureJitterBuffer jitterBuffer = _jitterBufferHash.get((int) e.getPacket().getPayloadType());
            if (getIsMuted() || e.getStreamIndex() != _streamIndex || jitterBuffer == null)
                return;

            if (!jitterBuffer.push(e.getPacket()))
            {
                Log.debug("Discarding late audio packet.");
            }
            for (RTPPacket packet : jitterBuffer.pull())
            {
                AudioCodec codec = _codecHash.get((int) packet.getPayloadType());
                byte[] encodedFrame = codec.depacketize(packet);
                // A null from depacketize skips decode, and a null from decode raises nothing.
                AudioBuffer frame = encodedFrame == null ? null : codec.decode(encodedFrame);
                if (frame != null)
                {
                    raiseFrame(frame);
                }
            }
        }
        catch (Exception ex)
        {
            // A failure is logged and drops the rest of this pull's already removed packets, but
            // the handler stays subscribed.
            Log.error("Could not capture remote audio frame.", ex);
        }
    }

    public void initialize(AudioCaptureInitializeArgs captureArgs)
    {
    }

    public boolean start()
    {
        // Removing first keeps a repeated start from adding the handler twice.
        _link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        _link.addOnReceiveRTP(_onLinkReceiveRTPEvent);
        return true;
    }

    public void stop()
    {
        _link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
    }

    /**
     * Destroys each decoder; one failure does not keep the others alive.
     */
    public void destroy()
    {
        for (AudioCodec codec : _codecs)
        {
            try
            {
                codec.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    /**
     * Gets the remote peer's ID as the only device name.
     */
    public String[] getDeviceNames()
    {
        return new String[] { _link.getPeerId() };
    }

    public String getLabel()
    {
        return "Remote Audio Capture";
    }
}
