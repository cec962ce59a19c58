/*
 * Turns RTP and RTCP packets that arrive on a link for one remote video stream into raised video
 * frames. start attaches two handlers to the link. RTP goes through optional random drop and
 * delay, then a jitter buffer for its payload type, then either RED/FEC recovery or straight to
 * codec lookup, depacketizing, keyframe gating and decoding. RTCP goes to the codecs and the
 * render provider. Keyframe requests (PLI) are throttled by a static timestamp that all instances
 * share, and _keyFrameReceived links sendPLI to the decode gate in receivePacket.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteVideoCaptureProvider extends VideoCaptureProvider
{
    /**
     * Destroys every codec in turn, logging a failure and moving on so that one codec that throws
     * does not leave the rest undestroyed.
     */
    public void destroy()
    {
        for (VideoCodec codec : getCodecs())
        {
            Log.infoFormat("Destroying video decoder: {0}", new String[]{ codec.getKey() });
            try
            {
                codec.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    /**
     * Called by the FEC receiver for each packet it hands back. The raw bytes are parsed as RTP, a
     * null parse result is dropped, and any other packet follows the same path as a non-RED
     * packet.
     */
    private void fecReceiverCallback(final FecRawPacket raw) throws Exception
    {
        RTPPacket packet = RTPPacket.parseBytes(raw.getData(), raw.getLength());
        if (packet != null)
        {
        	receivePacket(packet);
        }
    }

    private boolean _bypassDecode;
    public boolean getBypassDecode()
    {
        return _bypassDecode;
    }
    private VideoCodec[] _codecs;
    public VideoCodec[] getCodecs()
    {
        return _codecs;
    }

    /**
     * True while decoding waits for a keyframe. This holds from construction, because
     * _keyFrameReceived starts false, and again after every sendPLI call, which clears it.
     */
    private boolean getDelayDecode()
    {
        return getDelayDecodeOnPendingKeyFrame() && !_keyFrameReceived;
    }

    private boolean __delayDecodeOnPendingKeyFrame = true;
    public boolean getDelayDecodeOnPendingKeyFrame()
    {
        return __delayDecodeOnPendingKeyFrame;
    }

    /**
     * Upper bound passed to getPacketDelay when a packet is held back; the setter clamps it to
     * zero or more.
     */
    private int __delayPacketMaximum = 0;
    public int getDelayPacketMaximum()
    {
        return __delayPacketMaximum;
    }

    private int __delayPacketProbability = 0;
    public int getDelayPacketProbability()
    {
        return __delayPacketProbability;
    }

    private boolean _disableJitterBuffer;
    public boolean getDisableJitterBuffer()
    {
        return _disableJitterBuffer;
    }

    private boolean _disablePLI;
    public boolean getDisablePLI()
    {
        return _disablePLI;
    }

    private int __dropPacketProbability = 0;
    public int getDropPacketProbability()
    {
        return __dropPacketProbability;
    }

    public int getFrontDeviceNumber()
    {
        return 0;
    }

    public int getRearDeviceNumber()
    {
        return 0;
    }

    private boolean _keyFrameReceived = false;
    /**
     * Compares encoding names without regard to case. Any encoding other than VP8 or H264 returns
     * false, so its frames are never seen as keyframes.
     */
    private boolean isKeyFrame(String codecEncodingName, byte[] bytes)
    {
        if (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getVp8EncodingName())) && Vp8Padep.isKeyFrame(bytes))
        {
            return true;
        }
        else if (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getH264EncodingName())) && H264Padep.isKeyFrame(bytes))
        {
            return true;
        }
        return false;
    }

    /**
     * The only device name is the peer id of the link; with no link the array is empty.
     */
    public String[] getDeviceNames()
    {
        if (getLink() == null)
        {
            return new String[0];
        }
        return new String[]{ getLink().getPeerId() };
    }

    /**
     * Builds a label such as "Remote Video Capture (VP8, H264)" from each codec's encoding name,
     * in array order.
     */
    public String getLabel()
    {
        ArrayList<String> encodingNames = new ArrayList<String>();

        for (VideoCodec codec : getCodecs())
        {
            encodingNames.add(codec.getEncodingName());
        }

        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[0])));
    }
    private Link _link;
    public Link getLink()
    {
        return _link;
    }

    private Stream _negotiatedStream;
    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }

    public Object getPreviewControl()
    {
        return null;
    }

    private RemoteVideoRenderProvider _renderProvider;
    public RemoteVideoRenderProvider getRenderProvider()
    {
        return _renderProvider;
    }

    private VideoStream _stream;
    public VideoStream getStream()
    {
        return _stream;
    }

    private int _streamIndex;
    public int getStreamIndex()
    {
        return _streamIndex;
    }

    /**
     * Each codec is keyed by its payload type in string form, in both the codec map and the jitter
     * buffer map, and each gets its own jitter buffer at that codec's clock rate. Codecs whose
     * encoding is RED or ULPFEC set the payload types that processPacket and the FEC receiver use;
     * if no codec matches, those fields keep their default of 0.
     */
    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider, final int jitterBufferLength, final int jitterBufferMaxLength) throws Exception
    {
        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setStreamIndex(streamIndex);
        setCodecs(codecs);

        setRenderProvider(renderProvider);

        for (VideoCodec codec : codecs)
        {
            _codecHash.put(IntegerExtensions.toString(codec.getPayloadType()), codec);
            _jitterBufferHash.put(IntegerExtensions.toString(codec.getPayloadType()), new RemoteCaptureJitterBuffer("video", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));

            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName())))
            {
                _redPayloadType = codec.getPayloadType();
            }
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName())))
            {
                _fecPayloadType = codec.getPayloadType();
            }
        }

        // Holds this instance so that the anonymous handlers below can call its private methods.
        final RemoteVideoCaptureProvider provider = this;

        // Each of the three handlers swallows exceptions, so a failure inside packet handling
        // never propagates into the FEC receiver or the link's event dispatch.
        _fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>()
        {
            public void invoke(FecRawPacket raw)
            {
                try
                {
                    provider.fecReceiverCallback(raw);
                }
                catch (Exception ex)
                {
                	
                }
            }
        });

        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
        {
            public void invoke(LinkReceiveRTPArgs e)
            {
                try
                {
                    provider.onLinkReceiveRTP(e);
                }
                catch (Exception ex)
                {
                	
                }
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
        {
            public void invoke(LinkReceiveRTCPArgs e)
            {
                try
                {
                    provider.onLinkReceiveRTCP(e);
                }
                catch (Exception ex)
                {
                	
                }
            }
        };
    }

    public void initialize(VideoCaptureInitializeArgs args)
    {

    }

    /**
     * Static, so the PLI throttle window is shared by every instance, not kept per stream.
     */
    private static long _lastPLITimestamp = -1;
    /**
     * Sends a PLI only if none has been sent yet or more than 10,000,000 ticks have passed since
     * the last one. A call 5,000,000 ticks after a send is skipped. Whether or not it sends,
     * _keyFrameReceived is cleared, so getDelayDecode goes back to waiting for a keyframe.
     */
    void sendPLI(long synchronizationSource, String reason) throws Exception
    {
        long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        if (_lastPLITimestamp == -1 || ticks - _lastPLITimestamp > 10000000)
        {
            Log.infoFormat("Sending PLI for video stream. {0}", new String[]{ reason });

            RTCPPliPacket pliPacket = new RTCPPliPacket();
            pliPacket.setMediaSourceSynchronizationSource(synchronizationSource);
            getLink().sendRTCP(getStream(), new RTCPPacket[] { pliPacket });

            _lastPLITimestamp = ticks;
        }

        _keyFrameReceived = false;
    }

    /**
     * Only video RTCP is handled. Codecs get the packets only when not muted, but the render
     * provider gets them even while muted.
     */
    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        try
        {
            if (Global.equals(e.getStream().getType(), StreamType.Video))
            {
                if (!super.getIsMuted())
                {
                    for (VideoCodec codec : getCodecs())
                    {
                        codec.processRTCP(e.getPackets());
                    }
                }

                if (getRenderProvider() != null)
                {
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote video RTCP frame.", ex);
        }
    }

    /**
     * Applies the simulated impairments. A probability of 0 skips the random check entirely. A
     * dropped packet returns before the delayed queue is scanned, so queued packets are released
     * only when a later packet gets through.
     */
    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
    {
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability()))
        {
            long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());

            if (getDelayPacketProbability() == 0 || !super.shouldDelayPacket(getDelayPacketProbability()))
            {
                receive(e);
            }
            else
            {
                // The delay from getPacketDelay is multiplied by 10000 to be in the same tick
                // units as ticks, which gives the time at which the packet is ready.
                _delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, ticks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
            }

            // Delivers every queued packet whose time has come, in queue order; the packet just
            // queued can go out at once if its delay was 0.
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++)
            {
                RemoteCaptureDelayedReceiveArgs delayedReceive = ArrayListExtensions.getItem(_delayedReceives).get(i);
                if (delayedReceive.isReady(ticks))
                {
                    ArrayListExtensions.removeAt(_delayedReceives, i);
                    // removeAt shifts the next entry into slot i, so i is stepped back to avoid
                    // skipping it.
                    i--;
                    receive(delayedReceive.getReceiveArgs());
                }
            }
        }
    }

    private int _redPayloadType;
    private int _fecPayloadType;
    private FecReceiver _fecReceiver;

    /**
     * RED packets go to the FEC receiver with their full bytes, sequence number and the ULPFEC
     * payload type. Any packets it recovers or unwraps come back through fecReceiverCallback into
     * receivePacket. Errors on this path are logged and not rethrown.
     */
    private void processPacket(RTPPacket packet) throws Exception
    {
        if (packet.getPayloadType() == _redPayloadType)
        {
            try
            {
                byte[] bytes = packet.getBytes();
                if (!_fecReceiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), packet.getSequenceNumber(), bytes, ArrayExtensions.getLength(bytes), _fecPayloadType))
                {
                    Log.warn("Could not add received RED packet for video stream.");
                }
                else
                {
                    if (!_fecReceiver.processReceivedFec())
                    {
                        Log.warn("Could not process received FEC for video stream.");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.error("An exception occurred while processing a RED packet.", ex);
            }
        }
        else
        {
            receivePacket(packet);
        }
    }

    private int _lastSequenceNumber = -1;
    /**
     * Returns how many sequence numbers were skipped since the previous packet, and 0 for the
     * first one. With the last packet at 100 and this one at 103, the delta is 3 and 2 packets
     * count as dropped.
     */
    private int updateSequenceNumber(RTPPacket value)
    {
        int dropped = 0;

        if (_lastSequenceNumber > -1)
        {
            dropped = RTPPacket.getSequenceNumberDelta(value.getSequenceNumber(), _lastSequenceNumber) - 1;
        }

        _lastSequenceNumber = value.getSequenceNumber();

        return dropped;
    }

    private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();
    private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
    private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
    /**
     * Ignores packets while muted, packets that are not video, and packets for another stream
     * index.
     */
    private void receive(LinkReceiveRTPArgs e) throws Exception
    {
        try
        {
            if (!super.getIsMuted() && Global.equals(e.getStream().getType(), StreamType.Video) && e.getStreamIndex() == getStreamIndex())
            {
                if (getDisableJitterBuffer())
                {
                    processPacket(e.getPacket());
                }
                else
                {
                    // Packets whose payload type has no jitter buffer skip buffering. Otherwise
                    // the packet is pushed, and a late packet that push rejects is discarded.
                    // Whatever the buffer then releases is processed in the order it is returned.
                    Holder<RemoteCaptureJitterBuffer> jitterBufferHolder = new Holder<RemoteCaptureJitterBuffer>(null);
                    boolean foundJitterBuffer = HashMapExtensions.tryGetValue(_jitterBufferHash, ByteExtensions.toString(e.getPacket().getPayloadType()), jitterBufferHolder);
                    RemoteCaptureJitterBuffer jitterBuffer = jitterBufferHolder.getValue();
                    if (foundJitterBuffer)
                    {
                        if (!jitterBuffer.push(e.getPacket()))
                        {
                            Log.debug("Discarding late video packet.");
                        }

                        for (RTPPacket packet : jitterBuffer.pull())
                        {
                            processPacket(packet);
                        }
                    }
                    else
                    {
                        processPacket(e.getPacket());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote video frame.", ex);
        }
    }

    /**
     * Ends the keyframe wait and clears the throttle, so the next loss can request a keyframe at
     * once.
     */
    private void receiveKeyFrame()
    {
        _keyFrameReceived = true;
        _lastPLITimestamp = -1;
    }

    /**
     * Looks up the codec by payload type; packets with an unknown payload type are dropped.
     */
    private void receivePacket(RTPPacket packet) throws Exception
    {
        Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(null);
        boolean foundCodec = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder);
        VideoCodec codec = codecHolder.getValue();

        if (foundCodec)
        {
            // Because of the evaluation order, sequence tracking updates only for H264 packets,
            // and it updates even when PLI is disabled. A gap of one or more packets requests a
            // keyframe.
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getH264EncodingName())) && updateSequenceNumber(packet) > 0 && !getDisablePLI())
            {
                sendPLI(packet.getSynchronizationSource(), "Packet sequence violated.");
            }

            // depacketize gives null until it has a complete encoded frame, so most packets stop
            // here.
            byte[] encodedFrame = codec.depacketize(packet);
            if (encodedFrame != null)
            {
                // While waiting, a keyframe ends the wait and any other frame triggers a throttled
                // PLI. That frame is still not decoded, because getDelayDecode is checked again
                // below.
                if (getDelayDecode())
                {
                    if (isKeyFrame(codec.getEncodingName(), encodedFrame))
                    {
                        receiveKeyFrame();
                    }
                    else
                    {
                        sendPLI(packet.getSynchronizationSource(), "Pending keyframe required.");
                    }
                }

                // Bypass mode raises the still-encoded bytes as a 0x0 buffer with one plane, even
                // while a keyframe is pending.
                if (getBypassDecode())
                {
                    super.raiseFrame(new VideoBuffer(0, 0, new VideoPlane(encodedFrame)));
                }
                else
                {
                    if (!getDelayDecode())
                    {
                        VideoBuffer decodedBuffer = codec.decodeInternal(encodedFrame);
                        if (decodedBuffer != null)
                        {
                            // The RTP timestamp becomes the presentation timestamp. Any earlier
                            // buffers the decoder returns with this one are raised first, keeping
                            // their order.
                            decodedBuffer.setPresentationTimestamp(packet.getTimestamp());

                            if (decodedBuffer.getPreviousBuffers() != null)
                            {
                                for (VideoBuffer previousBuffer : decodedBuffer.getPreviousBuffers())
                                {
                                    super.raiseFrame(previousBuffer);
                                }
                            }

                            super.raiseFrame(decodedBuffer);
                        }

                        if (codec.decoderNeedsKeyFrame())
                        {
                            sendPLI(packet.getSynchronizationSource(), "Decoder needs keyframe.");
                        }
                    }
                }
            }
        }
    }

    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
    /**
     * Removing the handlers before adding them means repeated start calls register each one only
     * once. This needs a non-null link and always returns true.
     */
    public boolean start()
    {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);

        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);

        return true;
    }

    /**
     * Detaches both handlers; queued delayed packets and jitter buffer contents stay in place
     * until a later start.
     */
    public void stop()
    {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    public void setBypassDecode(boolean value)
    {
        _bypassDecode = value;
    }
    private void setCodecs(VideoCodec[] value)
    {
        _codecs = value;
    }
    public void setDelayDecodeOnPendingKeyFrame(boolean value)
    {
        __delayDecodeOnPendingKeyFrame = value;
    }
    public void setDelayPacketMaximum(int value)
    {
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }
    /**
     * Clamps to 0 to 100, so 150 becomes 100 and -5 becomes 0; 0 turns delaying off.
     */
    public void setDelayPacketProbability(int value)
    {
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    public void setDisableJitterBuffer(boolean value)
    {
        _disableJitterBuffer = value;
    }
    public void setDisablePLI(boolean value)
    {
        _disablePLI = value;
    }
    /**
     * Same 0 to 100 clamp as the delay probability; 0 turns dropping off.
     */
    public void setDropPacketProbability(int value)
    {
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    private void setLink(Link value)
    {
        _link = value;
    }
    private void setNegotiatedStream(Stream value)
    {
        _negotiatedStream = value;
    }
    private void setRenderProvider(RemoteVideoRenderProvider value)
    {
        _renderProvider = value;
    }
    private void setStream(VideoStream value)
    {
        _stream = value;
    }
    private void setStreamIndex(int value)
    {
        _streamIndex = value;
    }
}
