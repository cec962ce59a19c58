package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * What AudioStream and VideoStream share: the codec registrations, and the work of link up and
 * link down. On link up each link gets a sender (a render provider fed with the local capture
 * provider's frames for that peer), a receiver (a capture provider of the peer's RTP) and a
 * render provider from the local stream that plays what the receiver raises; on link down all of
 * it stops and is destroyed.
 */
abstract class RtpMediaStream<TRegistration extends Registration, TCodec extends Codec, TCapture extends CaptureProvider<TCapture, ?, TBuffer>, TBuffer, TRender extends RenderProvider<TBuffer>> extends BaseWebRTCStream
{
    /** Jitter buffer length and maximum length of the receivers, in milliseconds. */
    static final int JitterBufferLength = 100;
    static final int JitterBufferMaxLength = 500;

    /**
     * Registrations of every media type in registration order; a new one replaces an old one
     * with the same key.
     */
    private static ArrayList<Registration> _registrations = new ArrayList<Registration>();

    private Class<TRegistration> _registrationType;
    private LocalMediaStream _localStream;
    /**
     * Guarded by its own lock. Keyed by link so that link down finds what link up made for it.
     */
    private HashMap<Link, LinkMedia> _links = new HashMap<Link, LinkMedia>();

    /** What one link runs; kept from link up to link down. */
    private class LinkMedia
    {
        TCapture captureProvider;
        DoubleAction<TCapture, TBuffer> captureFrameHandler;
        TRender sender;
        TCapture receiver;
        TRender renderProvider;
    }

    /**
     * The offered formats are the registrations of the type that exist at construction,
     * preferred ones first.
     */
    RtpMediaStream(StreamType type, Class<TRegistration> registrationType, LocalMediaStream localStream) throws Exception
    {
        // The offered formats are fixed here, but link up reads the registrations again. A
        // registration added later is not offered, yet it can still match a negotiated format.
        super(type, StreamProtocol.Rtp, getStreamFormats(registrationType), true);
        _registrationType = registrationType;
        _localStream = localStream;

        final RtpMediaStream<TRegistration, TCodec, TCapture, TBuffer, TRender> stream = this;
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { stream.onStreamLinkUp(e); } });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { stream.onStreamLinkDown(e); } });
    }

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    /**
     * Sets a registration's format, then checks and stores it. A clock rate of 0 is allowed; -1 is
     * a dynamic payload type.
     */
    static void register(Registration item, String encodingName, int clockRate, int staticPayloadType, boolean preferred) throws Exception
    {
        item.setEncodingName(encodingName);
        item.setClockRate(clockRate);
        item.setStaticPayloadType(staticPayloadType);
        item.setPreferred(preferred);
        // The checks run after the setters, so a rejected item keeps the values it was given.
        if (item.getEncodingName() == null)
            throw new Exception("Encoding name cannot be null.");

        if (item.getClockRate() < 0)
            throw new Exception("Clock rate cannot be negative.");

        // Negative values pass, so -1 (dynamic) is allowed.
        if (item.getStaticPayloadType() > 127)
            throw new Exception("Static payload types cannot be greater than 127.");

        // With the marker bit set, these read as RTCP packet types 200-204 on a shared port.
        if (item.getStaticPayloadType() >= 72 && item.getStaticPayloadType() <= 76)
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");

        synchronized (_registrations)
        {
            // Keys are kept unique, so at most one entry is removed. The replacement is appended
            // and moves to the end of the registration order.
            for (int i = 0; i < _registrations.size(); i++)
            {
                if (Global.equals(_registrations.get(i).getKey(), item.getKey()))
                {
                    Log.warnFormat("Overwriting existing codec registration ({0}).", new String[] { item.getKey() });
                    _registrations.remove(i);
                    break;
                }
            }
            _registrations.add(item);
        }
    }

    /**
     * Returns the registrations of a type, preferred ones first, each group in registration order.
     */
    static <T extends Registration> ArrayList<T> getRegistrations(Class<T> type)
    {
        ArrayList<T> result = new ArrayList<T>();
        synchronized (_registrations)
        {
            // Two passes, preferred then the rest. Each keeps registration order, so the first
            // offered format is the earliest preferred registration.
            for (boolean preferred : new boolean[] { true, false })
            {
                for (Registration registration : _registrations)
                {
                    if (type.isInstance(registration) && registration.getPreferred() == preferred)
                        result.add(type.cast(registration));
                }
            }
        }
        return result;
    }

    private static StreamFormat[] getStreamFormats(Class<? extends Registration> type)
    {
        ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
        for (Registration registration : getRegistrations(type))
        {
            formats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }
        return formats.toArray(new StreamFormat[0]);
    }

    abstract TCapture getLocalCaptureProvider();

    /** Creates the sender of a link, which encodes with the encoder. */
    abstract TRender createSender(StreamLinkUpArgs e, TCodec encoder) throws Exception;

    /**
     * Creates the receiver of a link with its decoders; the video receiver hands the peer's RTCP
     * on to the sender.
     */
    abstract TCapture createReceiver(StreamLinkUpArgs e, ArrayList<TCodec> decoders, TRender sender) throws Exception;

    /**
     * Adds the receiver's track to the remote stream and makes its render provider with the local
     * stream's callback (through callCreateRenderProvider); null when there is no callback.
     */
    abstract TRender createRenderProvider(MediaStream remoteStream, TCapture receiver, String peerId) throws Exception;

    /** Initializes a render provider with the decoder's format (see initializeArgs). */
    abstract void initialize(TRender renderProvider, TCodec decoder, MediaStream remoteStream) throws Exception;

    /** Fills a render provider's initialize args with the decoder's clock rate and the streams. */
    <TArgs extends RenderInitializeArgs> TArgs initializeArgs(TArgs initializeArgs, TCodec decoder, MediaStream remoteStream)
    {
        initializeArgs.setClockRate(decoder.getClockRate());
        initializeArgs.setLocalStream(getLocalStream());
        initializeArgs.setRemoteStream(remoteStream);
        return initializeArgs;
    }

    /**
     * Calls the local stream's callback with createArgs filled for the remote stream and peer;
     * null when there is no callback.
     */
    <TArgs extends CreateRenderProviderArgs> TRender callCreateRenderProvider(SingleFunction<TArgs, ? extends TRender> callback, TArgs createArgs, MediaStream remoteStream, String peerId)
    {
        if (callback == null)
            return null;

        createArgs.setLocalStream(getLocalStream());
        createArgs.setRemoteStream(remoteStream);
        createArgs.setPeerId(peerId);
        return callback.invoke(createArgs);
    }

    /**
     * Pairs each negotiated format with its registration (encoding name without case, clock rate,
     * encoding parameters): one decoder per pair, and the encoder from the first pair that is not
     * red or ulpfec.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e)
    {
        try
        {
            // With no negotiated stream nothing is stored for the link, and its link down returns
            // at once.
            if (e.getNegotiatedStream() == null)
                return;

            TCodec encoder = null;
            ArrayList<TCodec> decoders = new ArrayList<TCodec>();
            ArrayList<TRegistration> registrations = getRegistrations(_registrationType);
            // Negotiated format order decides which format becomes the encoder. Each format takes
            // the first registration that matches it, and a format with no match is skipped.
            for (StreamFormat format : e.getNegotiatedStream().getFormats())
            {
                for (TRegistration registration : registrations)
                {
                    if (registration.getEncodingName().equalsIgnoreCase(format.getEncodingName()) && registration.getClockRate() == format.getClockRate() && Global.equals(registration.getEncodingParameters(), format.getEncodingParameters()))
                    {
                        // Red and ulpfec formats still get a decoder but never become the encoder.
                        if (encoder == null && !format.getEncodingName().equalsIgnoreCase(VideoStream.getRedEncodingName()) && !format.getEncodingName().equalsIgnoreCase(VideoStream.getUlpFecEncodingName()))
                        {
                            encoder = createCodec(registration, format, CodecUsage.Encoder, e);
                        }
                        decoders.add(createCodec(registration, format, CodecUsage.Decoder, e));
                        break;
                    }
                }
            }
            // No common format means nothing to receive, so no receiver, sender or render provider
            // is made.
            if (decoders.isEmpty())
                return;

            final LinkMedia media = new LinkMedia();
            // Without an encoder there is no sender. The receiver then gets null, and the capture
            // provider is not hooked up.
            media.sender = encoder == null ? null : createSender(e, encoder);
            media.receiver = createReceiver(e, decoders, media.sender);
            // The render provider is initialized with the first decoder's format only.
            media.renderProvider = createRenderProvider(e, media.receiver, decoders.get(0));
            if (media.renderProvider != null)
            {
                // Hooked before the receiver starts, so its first frames are not lost.
                media.receiver.addOnFrame(new DoubleAction<TCapture, TBuffer>() { public void invoke(TCapture provider, TBuffer frame) { renderFrame(media.renderProvider, frame); } });
            }
            media.captureProvider = getLocalCaptureProvider();
            if (media.captureProvider != null && media.sender != null)
            {
                // The handler is kept so link down can remove it under the same peer id.
                media.captureFrameHandler = media.captureProvider.addOnFrame(e.getLink().getPeerId(), new DoubleAction<TCapture, TBuffer>() { public void invoke(TCapture provider, TBuffer frame) { renderFrame(media.sender, frame); } });
            }
            synchronized (_links)
            {
                _links.put(e.getLink(), media);
            }
            // The receiver starts last, once the render provider and sender are wired.
            media.receiver.startInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not process media stream link up event.", ex);
        }
    }

    private TCodec createCodec(TRegistration registration, StreamFormat format, CodecUsage usage, StreamLinkUpArgs e) throws Exception
    {
        TCodec codec = (TCodec) registration.createCodec(usage, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
        // The payload type comes from the negotiated format, not from the registration.
        codec.setPayloadType(format.getPayloadType());
        return codec;
    }

    /**
     * Makes the render provider of the receiver's frames with the local stream's callback (the
     * remote stream holds the receiver's track) and initializes it with the decoder's format;
     * null when there is no callback or it gives none.
     */
    private TRender createRenderProvider(StreamLinkUpArgs e, TCapture receiver, TCodec decoder) throws Exception
    {
        MediaStream remoteStream = new MediaStream();
        TRender renderProvider = createRenderProvider(remoteStream, receiver, e.getLink().getPeerId());
        if (renderProvider != null)
        {
            initialize(renderProvider, decoder, remoteStream);
        }
        return renderProvider;
    }

    private void renderFrame(TRender renderProvider, TBuffer frame)
    {
        try
        {
            // Errors are logged here so a failing frame does not reach the provider that raised
            // it.
            renderProvider.renderInternal(frame);
        }
        catch (Exception ex)
        {
            Log.error("Could not render media frame.", ex);
        }
    }

    private void onStreamLinkDown(StreamLinkDownArgs e)
    {
        LinkMedia media;
        synchronized (_links)
        {
            // Removed under the lock, so a second link down for the same link gets null and each
            // LinkMedia is torn down once.
            media = _links.remove(e.getLink());
        }
        if (media == null)
            return;

        try
        {
            // Detach from the capture provider first, so no more local frames reach the sender
            // being destroyed.
            if (media.captureFrameHandler != null)
            {
                media.captureProvider.removeOnFrame(e.getLink().getPeerId(), media.captureFrameHandler);
            }
            // Stop the receiver before destroying it and its render provider, so no frame arrives
            // mid-teardown.
            media.receiver.stopInternal();
            media.receiver.destroyInternal();
            if (media.renderProvider != null)
            {
                media.renderProvider.destroyInternal();
            }
            if (media.sender != null)
            {
                media.sender.destroyInternal();
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not process media stream link down event.", ex);
        }
    }

    /**
     * Sends a sender's encoded frames as RTP: its own SSRC, rising sequence numbers, and
     * timestamps at the codec's clock rate from the time it was made.
     */
    static class RtpSender
    {
        private Link _link;
        private Stream _stream;
        /**
         * nextInt is sign-extended to long; the mask keeps it an unsigned 32-bit SSRC, 0 to
         * 4294967295.
         */
        private long _synchronizationSource = new Random().nextInt() & 0xFFFFFFFFL;
        private int _sequenceNumber;
        private long _startTime = System.nanoTime();

        RtpSender(Link link, Stream stream)
        {
            _link = link;
            _stream = stream;
        }

        /** Packetizes and sends an encoded frame with the sender's SSRC; a null frame sends nothing. */
        void send(Codec encoder, byte[] encodedFrame) throws Exception
        {
            // The overload sends under another SSRC, but both share this sender's sequence
            // counter.
            send(encoder, encodedFrame, _synchronizationSource);
        }

        /**
         * Synchronized so that concurrent sends never interleave packets or reuse a sequence
         * number.
         */
        synchronized void send(Codec encoder, byte[] encodedFrame, long synchronizationSource) throws Exception
        {
            if (encodedFrame == null)
                return;

            // Elapsed microseconds times clock rate over one million gives ticks. For example, 2 s
            // at 90000 Hz gives 2000000 * 90000 / 1000000 = 180000. The mask wraps the result to
            // 32 bits.
            long timestamp = ((System.nanoTime() - _startTime) / 1000 * encoder.getClockRate() / 1000000) & 0xFFFFFFFFL;
            // Every packet of one frame carries the same timestamp.
            for (RTPPacket packet : encoder.packetize(encodedFrame))
            {
                packet.setPayloadType((byte) encoder.getPayloadType());
                packet.setSynchronizationSource(synchronizationSource);
                packet.setSequenceNumber(_sequenceNumber);
                packet.setTimestamp(timestamp);
                // Sequence numbers are 16-bit; 65535 is followed by 0.
                _sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
                _link.sendRTP(_stream, packet);
            }
        }
    }
}
