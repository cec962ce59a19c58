/*
 * Provides an application-type RTP stream that carries data channels. A process-wide registry of
 * data-channel codecs, guarded by a lock, supplies both the stream formats it offers and the
 * decoders it builds for each link. When a link initializes, the stream hooks the link's
 * offer/answer so that each outgoing SDP gains ssrc attributes naming every channel's label. When
 * the link comes up, it reads the remote SDP to map each remote SSRC to the local channel with the
 * same label, then creates and starts render and capture providers. Received frames are routed
 * through that map to the matching channel, and link down removes these per-link objects.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMediaType;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.SDPSsrcAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic DataChannel stream.
 */
public class DataChannelStream extends BaseWebRTCStream
{
    /**
     * Factory used by the built-in google-data registration made in the static block below.
     */
    private static DataChannelCodec createGoogleDataCodec()
    {
        return new GoogleDataCodec();
    }

    /**
     * Initializes a new DataChannelStream with DTLS enabled.
     * @param channelInfos An array of DataChannelInfo objects.
     */
    public DataChannelStream(final DataChannelInfo[] channelInfos) throws Exception
    {
        this(channelInfos, true);
    }

    /**
     * Initializes a new DataChannelStream with DTLS enabled.
     * @param channelInfo A DataChannelInfo object.
     */
    public DataChannelStream(final DataChannelInfo channelInfo) throws Exception
    {
        this(new DataChannelInfo[] { channelInfo });
    }

    /**
     * Initializes a new DataChannelStream.
     * @param channelInfo A DataChannelInfo object.
     * @param offerDtls   True to enable DTLS negotiation, false for plain RTP/RTCP.
     */
    public DataChannelStream(final DataChannelInfo channelInfo, final boolean offerDtls) throws Exception
    {
        this(new DataChannelInfo[] { channelInfo }, offerDtls);
    }

    /**
     * Initializes a new DataChannelStream.
     * @param channelInfos An array of DataChannelInfo objects.
     * @param offerDtls    True to enable DTLS negotiation, false for plain RTP/RTCP.
     */
    public DataChannelStream(final DataChannelInfo[] channelInfos, final boolean offerDtls) throws Exception
    {
        // The offered formats are built from the registry as it stands at construction time,
        // preferred registrations first, so codecs registered later are absent from this stream's
        // formats. The super call must come first, which is why the null check follows it.
        super(StreamType.Application, StreamProtocol.Rtp, DataChannelStream.getStreamFormats(), offerDtls);

        if (channelInfos == null)
            throw new Exception("Data channel descriptions cannot be null.");

        // Stored as given and read later by the offer/answer, link-up and frame handlers.
        setChannelInfos(channelInfos);

		// Each handler wraps its call and discards any exception; the wrapped methods already
		// catch and log their own failures.
		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { try { onStreamLinkInit(e); } catch (Exception ex) { } }});
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { try { onStreamLinkUp(e); } catch (Exception ex) { } }});
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { try { onStreamLinkDown(e); } catch (Exception ex) { } }});
	}

    /**
     * Also the only encoding name getDataChannelMediaDescription looks for in SDP. It is declared
     * before the static block, so it is already set when that block runs.
     */
    private static String __googleDataEncodingName = "google-data";

    /**
     * Gets the encoding name, "google-data".
     * @return The encoding name.
     */
    public static String getGoogleDataEncodingName()
    {
        return __googleDataEncodingName;
    }

    /**
     * Registry keyed by registration key. Through registerCodec, each registration also sits in
     * exactly one of the two lists below, chosen by its preferred flag. All three collections are
     * guarded by _registrationsLock and shared by every stream in the process.
     */
    private static HashMap<String, DataChannelRegistration> _registrationsHash = new HashMap<String, DataChannelRegistration>();
    private static ArrayList<DataChannelRegistration> _registrationsList = new ArrayList<DataChannelRegistration>();
    /**
     * Both getRegistrations overloads list these before the non-preferred ones.
     */
    private static ArrayList<DataChannelRegistration> _preferredRegistrationsList = new ArrayList<DataChannelRegistration>();
    private static Object _registrationsLock = new Object();

    /**
     * Returns a snapshot of the registrations whose encoding name matches case-insensitively,
     * preferred ones first, each list in registration order. For example, a preferred "Foo" and a
     * non-preferred "foo" both match "FOO", with "Foo" first. Returns an empty array when nothing
     * matches.
     */
    static DataChannelRegistration[] getRegistrations(String encodingName)
    {
        ArrayList<DataChannelRegistration> matches = new ArrayList<DataChannelRegistration>();

        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration registration : _preferredRegistrationsList)
            {
                if (Global.equals(StringExtensions.toLower(registration.getEncodingName()), StringExtensions.toLower(encodingName)))
                    matches.add(registration);
            }

            for (DataChannelRegistration registration : _registrationsList)
            {
                if (Global.equals(StringExtensions.toLower(registration.getEncodingName()), StringExtensions.toLower(encodingName)))
                    matches.add(registration);
            }
        }

        return matches.toArray(new DataChannelRegistration[] {});
    }

    /**
     * Same ordering without filtering; the copied array lets callers iterate without holding the
     * lock.
     */
    static DataChannelRegistration[] getRegistrations()
    {
        ArrayList<DataChannelRegistration> matches = new ArrayList<DataChannelRegistration>();

        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration registration : _preferredRegistrationsList)
            {
                matches.add(registration);
            }

            for (DataChannelRegistration registration : _registrationsList)
            {
                matches.add(registration);
            }
        }

        return matches.toArray(new DataChannelRegistration[] {});
    }

    /**
     * Runs after the registry fields above are initialized, because static initializers run in
     * textual order. It registers google-data at clock rate 90000, with static payload type -1 and
     * not preferred. A factory exception yields a null codec instead of propagating.
     */
    static
    {
        try
        {
            registerCodec(__googleDataEncodingName, 90000, new EmptyFunction<DataChannelCodec>() { public DataChannelCodec invoke()  { try { return createGoogleDataCodec(); } catch (Exception ex) { return null; } }}, false);
        }
        catch (Exception ex)
        {
            Log.fatal("Could not register default data stream formats.", ex);
        }
    }

    /**
     * Creates one StreamFormat per registration in registry order, so a preferred codec's format
     * comes before the others.
     */
    private static StreamFormat[] getStreamFormats() throws Exception
    {
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();

        for (DataChannelRegistration registration : DataChannelStream.getRegistrations())
        {
            streamFormats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }

        return streamFormats.toArray(new StreamFormat[] {});
    }

	private DataChannelInfo[] _channelInfos;

    /**
     * Gets an array of DataChannelInfo objects that define the properties that will be used for the data-channels in this DataChannelStream.
     * @return An array of DataChannelInfo objects.
     */
    public DataChannelInfo[] getChannelInfos()
    {
        return _channelInfos;
    }

	private void setChannelInfos(DataChannelInfo[] value)
    {
        _channelInfos = value;
    }

	/**
	 * Rewrites the outgoing SDP by adding cname, msid, mslabel and label ssrc attributes for each
	 * channel, under that channel's own SSRC, to the google-data application section. For label
	 * "chat" the msid value becomes "chat chat", whose first token
	 * tryGetSynchronizationSourceForLabel reads back on the receiving side. If no such section
	 * exists, no attributes are added but the parsed message is still serialized back. If parsing
	 * fails, the error is logged and the offer/answer is left untouched.
	 */
	private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws Exception
    {
        try
        {
            SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
            SDPMediaDescription sdpMediaDescription = getDataChannelMediaDescription(sdpMessage);

            if (sdpMediaDescription != null)
            {
                for (DataChannelInfo channel : this.getChannelInfos())
                {
                    sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channel.getSynchronizationSource(), "cname", channel.getCname()));
                    sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channel.getSynchronizationSource(), "msid", StringExtensions.format("{0} {0}", channel.getLabel())));
                    sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channel.getSynchronizationSource(), "mslabel", channel.getLabel()));
                    sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channel.getSynchronizationSource(), "label", channel.getLabel()));
                }
            }

            e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link offer/answer event.", ex);
        }
    }

    /**
     * Removes what onStreamLinkUp attached to the link: the render provider, the capture provider
     * and the SSRC map. An exception in one step skips the remaining steps and is logged.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e)
    {
        try
        {
            LinkExtensions.unsetRemoteDataChannelRenderProvider(e.getLink());
            
            LinkExtensions.unsetRemoteDataChannelCaptureProvider(e.getLink());
            
            LinkExtensions.unsetDataChannelSsrcMap(e.getLink());
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link down event.", ex);
        }

    }

	/**
	 * Subscribes this stream's offer/answer rewriter on each link as it initializes, so the SDP
	 * gains the channel ssrc attributes before it is sent.
	 */
	private void onStreamLinkInit(StreamLinkInitArgs e) throws Exception
    {
        try
        {
            e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs args) { try { onLinkOfferAnswer(args); } catch (Exception ex) { } } });
            e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs args) { try { onLinkOfferAnswer(args); } catch (Exception ex) { } } });
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link init event.", ex);
        }

    }
    
    /**
     * Builds the receive side for a link once negotiation completes. Order matters here: the SSRC
     * map is stored before the capture provider starts, because its frame handler reads that map
     * for every frame.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception
    {
        try
        {
            if (e.getNegotiatedStream() == null)
            {
                Log.error("Could not find negotiated data-channel stream. Perhaps the peer did not include a data-channel stream in their offer/answer.");
            }
            else
            {

                ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
                ArrayList<DataChannelRegistration> registrations = new ArrayList<DataChannelRegistration>();

                // find formats in negotiated stream
                for (StreamFormat format : e.getNegotiatedStream().getFormats())
                {
                    // find codec factories that support format based on encoding name
                    for (DataChannelRegistration registration : DataChannelStream.getRegistrations(format.getEncodingName()))
                    {
                        // check encoding param
                        if (registration.getClockRate() == format.getClockRate() && Global.equals(registration.getEncodingParameters(), format.getEncodingParameters()))
                        {
                            // formats and registrations are parallel lists, so index i of one
                            // pairs with index i of the other. A format is added once per matching
                            // registration.
                            formats.add(format);
                            registrations.add(registration);
                        }
                    }
                }

                // The map is keyed by the remote SSRC as decimal text and holds the local channel
                // SSRC as text. For example, a remote label "chat" on SSRC 1111 and a local
                // channel "chat" with SSRC 2222 give the entry "1111" -> "2222". Channels with no
                // matching remote label only produce a warning and get no entry.
                SDPMessage sdpMessage = SDPMessage.parse(e.getLink().getRemoteOfferAnswer().getSdpMessage());
                HashMap<String, String> dataChannelSsrcMap = new HashMap<String, String>();
                SDPMediaDescription sdpMediaDescription = getDataChannelMediaDescription(sdpMessage);

                if (sdpMediaDescription != null)
                {
                    for (DataChannelInfo channel : this.getChannelInfos())
                    {
                        long remoteSsrc = 0L;
                        LongHolder remoteSsrcHolder = new LongHolder(remoteSsrc);
                        boolean foundRemoteSsrc = tryGetSynchronizationSourceForLabel(channel.getLabel(), sdpMediaDescription, remoteSsrcHolder);
                        remoteSsrc = remoteSsrcHolder.getValue();

                        if (foundRemoteSsrc)
                            HashMapExtensions.getItem(dataChannelSsrcMap).put(LongExtensions.toString(Long.valueOf(remoteSsrc)), LongExtensions.toString(Long.valueOf(channel.getSynchronizationSource())));
                        else
                            Log.warnFormat("Could not retrieve SSRC for data-channel '{0}' from media description:{1}{2}", new String[]{ channel.getLabel(), "\n", sdpMediaDescription.toString() });

                    }
                }

                // Stored even when the map is empty or no registration matched.
                LinkExtensions.setDataChannelSsrcMap(e.getLink(), dataChannelSsrcMap);

                // When no registration matches, the link gets no render or capture provider.
                if (ArrayListExtensions.getCount(registrations) > 0)
                {
                    // The render provider uses the first pair: the first negotiated format that
                    // has a match, and within it a preferred registration ahead of the others.
                    StreamFormat format = ArrayListExtensions.getItem(formats).get(0);
                    DataChannelRegistration registration = ArrayListExtensions.getItem(registrations).get(0);
                    // create remote data channel render
                    RemoteDataChannelRenderProvider remoteDataChannelRender = new RemoteDataChannelRenderProvider(e.getConference(), e.getLink(), this, format, registration);
                    LinkExtensions.setRemoteDataChannelRenderProvider(e.getLink(), remoteDataChannelRender);
                    try
                    {
                        // An initialization failure is only logged, and setup continues, so the
                        // capture provider is still built around this render provider.
                        remoteDataChannelRender.initializeInternal(new DataChannelRenderInitializeArgs());
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not initialize remote data render provider.", ex);
                    }

                    ArrayList<DataChannelCodec> codecs = new ArrayList<DataChannelCodec>();

                    // Creates one decoder per matching pair, each given that pair's negotiated
                    // payload type. A registration whose factory throws, or whose codec cannot
                    // take the payload type, is logged and skipped, so the codec array can be
                    // shorter than the registration list.
                    for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++)
                    {
                        Log.infoFormat("Creating data-channel decoder: {0}", new String[] { ArrayListExtensions.getItem(registrations).get(i).getKey() });

                        try
                        {
                            DataChannelCodec codec = ArrayListExtensions.getItem(registrations).get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
                            codec.setPayloadType(ArrayListExtensions.getItem(formats).get(i).getPayloadType());
                            codecs.add(codec);
                        }
                        catch (Exception ex)
                        {
                            Log.error(StringExtensions.format("Could not create data-channel decoder: {0}", ArrayListExtensions.getItem(registrations).get(i).getKey()), ex);
                        }
                    }

                    RemoteDataChannelCaptureProvider remoteDataChannelCapture = new RemoteDataChannelCaptureProvider(e.getLink(), e.getStreamIndex(), codecs.toArray(new DataChannelCodec[] { }), remoteDataChannelRender);
                    LinkExtensions.setRemoteDataChannelCaptureProvider(e.getLink(), remoteDataChannelCapture);
                    // Frames go to onRemoteDataCaptureFrame, and its exceptions are logged here
                    // instead of reaching the capture provider.
                    remoteDataChannelCapture.addOnFrame(new DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>() { public void invoke(DataChannelCaptureProvider dataCapture, DataChannelBuffer buffer) { try { onRemoteDataCaptureFrame(dataCapture, buffer); } catch (Exception ex) { Log.error("Could not receive data-channel frame.", ex); } } });

                    try
                    {
                        // Started only after the handler is attached and the SSRC map is stored. A
                        // start failure is logged, and both providers stay on the link for link
                        // down to remove.
                        remoteDataChannelCapture.startInternal();
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not start remote data capture provider.", ex);
                    }

                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link up event.", ex);
        }
    }

	/**
	 * Delivers a received frame to the local channel mapped from the frame's SSRC. Following the
	 * link-up example, a buffer with SSRC 1111 looks up "1111", parses "2222" and raises onReceive
	 * on the channel whose SSRC is 2222, stopping at the first match. A frame is dropped without
	 * logging when there is no map, no entry or no matching channel. The cast holds because
	 * onStreamLinkUp attaches this handler only to a RemoteDataChannelCaptureProvider.
	 */
	private void onRemoteDataCaptureFrame(DataChannelCaptureProvider dataCapture, DataChannelBuffer buffer) throws Exception
    {
        HashMap<String, String> dataChannelSsrcMap = LinkExtensions.getDataChannelSsrcMap(((RemoteDataChannelCaptureProvider)dataCapture).getLink());

        if (dataChannelSsrcMap != null)
        {
            long ssrc = buffer.getSynchronizationSource();
            String remoteSsrcText = StringExtensions.empty;
            Holder<String> remoteSsrcTextHolder = new Holder<String>(remoteSsrcText);
            boolean foundRemoteSsrcText = HashMapExtensions.tryGetValue(dataChannelSsrcMap, LongExtensions.toString(Long.valueOf(ssrc)), remoteSsrcTextHolder);
            remoteSsrcText = remoteSsrcTextHolder.getValue();

            if (foundRemoteSsrcText)
            {
                long remoteSsrc = ParseAssistant.parseLongValue(remoteSsrcText);

                for (DataChannelInfo channel : this.getChannelInfos())
                {
                    if (channel.getSynchronizationSource() == remoteSsrc)
                    {
                        channel.raiseOnReceive(((RemoteDataChannelCaptureProvider)dataCapture).getLink(), buffer.getData());
                        return;
                    }
                }
            }
        }
    }

	/**
	 * Scans the section's ssrc attributes in order and returns the SSRC of the first one whose
	 * value matches labelToMatch exactly and case-sensitively. The value is taken from label or
	 * mslabel as is, or from msid as its first space-separated token, so msid "chat chat" yields
	 * "chat". Other attribute names such as cname are ignored. On no match the holder is set to 0
	 * and false is returned, so callers must rely on the return value and not on the 0.
	 */
	private boolean tryGetSynchronizationSourceForLabel(String labelToMatch, SDPMediaDescription sdpMediaDescription, LongHolder ssrc)
    {
        for (SDPAttribute attribute : sdpMediaDescription.getMediaAttributes())
        {
            SDPSsrcAttribute ssrcAttribute = Global.tryCast(attribute, SDPSsrcAttribute.class);

            if (ssrcAttribute != null)
            {
                String attributeValue = null;

                if (Global.equals(ssrcAttribute.getAttributeName(), "label") || Global.equals(ssrcAttribute.getAttributeName(), "mslabel"))
                {
                    attributeValue = ssrcAttribute.getAttributeValue();
                }
                else if (Global.equals(ssrcAttribute.getAttributeName(), "msid"))
                {
                    attributeValue = StringExtensions.split(ssrcAttribute.getAttributeValue(), new char[] { ' ' })[0];
                }

                if (!StringExtensions.isNullOrEmpty(attributeValue) && Global.equals(attributeValue, labelToMatch))
                {
                    ssrc.setValue(ssrcAttribute.getSynchronizationSource());
                    return true;
                }
            }
        }
        ssrc.setValue(0);
        return false;
    }

    /**
     * Returns the first application-type media description that has an rtpmap for google-data,
     * compared case-insensitively, or null if there is none. Other registered encoding names are
     * not looked for, so a section carrying only those yields null.
     */
    private SDPMediaDescription getDataChannelMediaDescription(SDPMessage sdpMessage)
    {
        for (SDPMediaDescription sdpMediaDescription : sdpMessage.getMediaDescriptions())
        {
            if (sdpMediaDescription.getMedia() != null && Global.equals(sdpMediaDescription.getMedia().getMediaType(), SDPMediaType.getApplication()))
            {
                for (SDPAttribute attribute : sdpMediaDescription.getMediaAttributes())
                {
                    SDPRtpMapAttribute rtpMapAttribute = Global.tryCast(attribute, SDPRtpMapAttribute.class);

                    if (rtpMapAttribute != null)
                    {
                        String encodingName = StringExtensions.toLower(rtpMapAttribute.getEncodingName());
                        String dataEncodingName = StringExtensions.toLower(DataChannelStream.getGoogleDataEncodingName());

                        if (Global.equals(encodingName, dataEncodingName))
                            return sdpMediaDescription;
                    }
                }
            }
        }
        return null;
    }

    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        // Defaults to not preferred, clock rate 90000 and static payload type -1.
        registerCodec(encodingName, createCodec, false);
    }

    
    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // 90000 is the clock rate used by every overload that omits one.
        registerCodec(encodingName, 90000, createCodec, preferred);
    }
    
    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
    }
    
    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // All checks run before the registry is touched. The value -1, passed by the overloads
        // without a static type, clears both payload checks, while values 72 through 76 are
        // rejected.
        if (encodingName == null)
            throw new Exception("Encoding name cannot be null.");

        if (clockRate < 0)
            throw new Exception("Clock rate cannot be negative.");

        if (staticPayloadType > 127)
            throw new Exception("Static payload types cannot be greater than 127.");

        if (staticPayloadType >= 72 && staticPayloadType <= 76)
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");

        DataChannelRegistration item = new DataChannelRegistration();
        item.setEncodingName(encodingName);
        item.setClockRate(clockRate);
        item.setStaticPayloadType(staticPayloadType);
        item.setCreateCodecCallback(createCodec);
        item.setPreferred(preferred);

        // A duplicate key replaces the earlier registration: the old entry is removed from both
        // lists, and the new one is appended to the list that matches its own preferred flag.
        // Re-registering can therefore move a codec between lists, and it always moves the codec
        // to the end of its list.
        synchronized (_registrationsLock)
        {
            DataChannelRegistration existingItem = null;
            Holder<DataChannelRegistration> existingItemHolder = new Holder<DataChannelRegistration>(existingItem);
            boolean tryExistingResult = HashMapExtensions.tryGetValue(_registrationsHash, item.getKey(), existingItemHolder);
            existingItem = existingItemHolder.getValue();

            if (tryExistingResult)
            {
                Log.warnFormat("Overwriting existing data channel codec registration ({0}).", new String[] { item.getKey() });

                _registrationsList.remove(existingItem);
                _preferredRegistrationsList.remove(existingItem);
            }

            HashMapExtensions.getItem(_registrationsHash).put(item.getKey(), item);

            if(item.getPreferred())
                _preferredRegistrationsList.add(item);
            else
                _registrationsList.add(item);
        }
    }
    
    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        registerCodec(encodingName, clockRate, createCodec, false);
    }
    
    /**
	 * Registers a data channel codec.
	 */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // Passes -1 as the static payload type.
        registerCodec(encodingName, clockRate, -1, createCodec, preferred);
    }
}
