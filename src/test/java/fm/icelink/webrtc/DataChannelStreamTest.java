/*
 * Tests data channel streams by linking two conferences in one process, whose offer and answer
 * events are passed straight to each other. Every SDP is recorded in _sdps. The tests check the
 * a=ssrc lines in those SDPs, delivery of messages between channels with the same label, teardown
 * when a link is removed, and the checks and ordering of codec registration. The answer from b
 * goes through a rewrite hook before a receives it, so a test can remove ssrc attributes and see
 * which one a relies on.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class DataChannelStreamTest
{
    /**
     * Records SDP messages in the order they are sent: index 0 is a's offer and index 1 is b's
     * answer.
     */
    private final List<String> _sdps = new ArrayList<String>();

    /** Links a (offerer) to b; the test's signalling may rewrite b's answer before a takes it. */
    private Conference[] link(DataChannelInfo[] channelsA, DataChannelInfo[] channelsB, final UnaryOperator<String> rewriteAnswer) throws Exception
    {
        final Conference a = new Conference(new Stream[] { new DataChannelStream(channelsA) });
        final Conference b = new Conference(new Stream[] { new DataChannelStream(channelsB) });
        // a's offer reaches b as coming from peer "a", and b's answer reaches a as coming from
        // "b". These IDs are the ones the tests later pass to getLink.
        a.addOnLinkOfferAnswer(e -> { _sdps.add(e.getOfferAnswer().getSdpMessage()); b.receiveOfferAnswer(e.getOfferAnswer(), "a"); });
        b.addOnLinkOfferAnswer(e ->
        {
            e.getOfferAnswer().setSdpMessage(rewriteAnswer.apply(e.getOfferAnswer().getSdpMessage()));
            _sdps.add(e.getOfferAnswer().getSdpMessage());
            a.receiveOfferAnswer(e.getOfferAnswer(), "b");
        });
        // The handlers call receiveOfferAnswer directly, and the tests read the links and SDPs
        // right after link returns.
        a.link("b");
        return new Conference[] { a, b };
    }

    private static List<DataChannelReceiveArgs> received(DataChannelInfo channel)
    {
        List<DataChannelReceiveArgs> received = new ArrayList<DataChannelReceiveArgs>();
        // Each test registers this listener before linking, so no message is missed.
        channel.addOnReceive(received::add);
        return received;
    }

    @Test
    public void linkedConferencesCarryMessagesOnChannelsOfTheSameLabel() throws Exception
    {
        DataChannelInfo chatA = new DataChannelInfo("chat"), filesA = new DataChannelInfo("files"), chatB = new DataChannelInfo("chat");
        chatA.setCname("cnameA");
        List<DataChannelReceiveArgs> atA = received(chatA), atB = received(chatB), atFilesA = received(filesA);
        Conference[] c = link(new DataChannelInfo[] { chatA, filesA }, new DataChannelInfo[] { chatB }, sdp -> sdp);
        Link ab = c[0].getLink("b"), ba = c[1].getLink("a");

        // Every ssrc attribute line of chatA begins with this prefix. Only chatA has a cname set,
        // so only its lines are checked for cname.
        String ssrcA = "a=ssrc:" + chatA.getSynchronizationSource() + " ";
        for (String line : new String[] { "cname:cnameA", "msid:chat chat", "mslabel:chat", "label:chat" })
        {
            assertTrue(line, _sdps.get(0).contains(ssrcA + line + "\r\n"));
        }
        assertTrue(_sdps.get(0).contains("a=ssrc:" + filesA.getSynchronizationSource() + " label:files\r\n"));
        assertTrue(_sdps.get(1).contains("a=ssrc:" + chatB.getSynchronizationSource() + " label:chat\r\n"));

        assertTrue(chatB.sendData(ba, "hello A"));
        assertEquals(1, atA.size());
        assertEquals("hello A", atA.get(0).getData());
        assertSame(chatA, atA.get(0).getChannelInfo());
        assertSame(ab, atA.get(0).getLink());

        assertTrue(chatA.sendData(ab, "h\u00e9llo B \u2713"));
        // b has no "files" channel. The send still returns true, and the empty atFilesA list shows
        // that a's own files listener receives nothing.
        assertTrue(filesA.sendData(ab, "no files channel at B"));
        assertEquals(1, atB.size());
        assertEquals("h\u00e9llo B \u2713", atB.get(0).getData());
        assertSame(ba, atB.get(0).getLink());
        assertEquals(0, atFilesA.size());
    }

    /** A maps the peer's SSRC from its label, mslabel or first msid token, never from cname. */
    @Test
    public void ssrcMapUsesLabelMslabelOrMsid() throws Exception
    {
        // For each kind, the rewrite removes every a=ssrc line of b's answer except those of that
        // kind. It also changes msid's second token, so only the first token still says "chat".
        // chatB's cname is "chat", so if a used cname the message would arrive, but it does not:
        // the count is 0.
        for (String kept : new String[] { "label", "mslabel", "msid", "cname" })
        {
            DataChannelInfo chatA = new DataChannelInfo("chat"), chatB = new DataChannelInfo("chat");
            chatB.setCname("chat");
            List<DataChannelReceiveArgs> atA = received(chatA);
            Conference[] c = link(new DataChannelInfo[] { chatA }, new DataChannelInfo[] { chatB },
                sdp -> sdp.replaceAll("a=ssrc:\\d+ (?!" + kept + ":)[^\r\n]*\r\n", "").replace("msid:chat chat", "msid:chat other"));
            chatB.sendData(c[1].getLink("a"), "hi");
            assertEquals(kept, kept.equals("cname") ? 0 : 1, atA.size());
        }
    }

    @Test
    public void linkDownClearsTheLinkAndStopsReceiving() throws Exception
    {
        DataChannelInfo chatA = new DataChannelInfo("chat"), chatB = new DataChannelInfo("chat");
        List<DataChannelReceiveArgs> atB = received(chatB);
        Conference[] c = link(new DataChannelInfo[] { chatA }, new DataChannelInfo[] { chatB }, sdp -> sdp);
        Link ab = c[0].getLink("b"), ba = c[1].getLink("a");
        // The receiver on b's side is running before the unlink and is checked again after it.
        RemoteDataChannelCaptureProvider receiverB = LinkExtensions.getRemoteDataChannelCaptureProvider(ba);
        assertTrue(receiverB.getIsRunning());

        // Removing the link from a's side alone clears the providers and SSRC maps of both links.
        c[0].unlink("b");
        for (Link link : new Link[] { ab, ba })
        {
            assertNull(LinkExtensions.getRemoteDataChannelRenderProvider(link));
            assertNull(LinkExtensions.getRemoteDataChannelCaptureProvider(link));
            assertNull(LinkExtensions.getDataChannelSsrcMap(link));
        }
        assertFalse(receiverB.getIsRunning());
        assertFalse(chatA.sendData(ab, "too late"));
        assertEquals(0, atB.size());
    }

    @Test
    public void registerCodecChecksAndOrdering() throws Exception
    {
        EmptyFunction<DataChannelCodec> codec = GoogleDataCodec::new;
        // Each row gives a name, clock rate and static payload type, and registering it must
        // throw: a null name, a negative clock rate, 128 (outside RTP's 0..127 range) and 72.
        Object[][] rejected = { { null, 0, -1 }, { "x-reg", -1, -1 }, { "x-reg", 0, 128 }, { "x-reg", 0, 72 } };
        for (Object[] args : rejected)
        {
            try
            {
                DataChannelStream.registerCodec((String) args[0], (Integer) args[1], (Integer) args[2], codec);
                fail(java.util.Arrays.toString(args));
            }
            catch (Exception expected)
            {
            }
        }
        DataChannelStream.registerCodec("x-reg", 0, 77, codec);
        // Lookup ignores case: "X-REG" finds the codec registered as "x-reg".
        assertEquals(1, DataChannelStream.getRegistrations("X-REG").length);
        assertEquals(77, DataChannelStream.getRegistrations("x-reg")[0].getStaticPayloadType());

        // Preferred ones first; a same-key registration replaces the old one in the list of its own flag.
        EmptyFunction<DataChannelCodec> replacement = GoogleDataCodec::new;
        DataChannelStream.registerCodec("x-order", 8000, codec, true);
        DataChannelStream.registerCodec("x-order", 16000, codec, false);
        DataChannelStream.registerCodec("x-order", 4000, codec, true);
        DataChannelStream.registerCodec("x-order", 8000, replacement, false);
        DataChannelRegistration[] registrations = DataChannelStream.getRegistrations("x-order");
        int[] clockRates = new int[registrations.length];
        for (int i = 0; i < registrations.length; i++)
        {
            clockRates[i] = registrations[i].getClockRate();
        }
        // The key is the name plus the clock rate. 4000 stays in the preferred list. The new 8000
        // entry is not preferred, so the old 8000 leaves the preferred list and the new one goes
        // after 16000 in the other list, which gives 4000, 16000, 8000.
        assertArrayEquals(new int[] { 4000, 16000, 8000 }, clockRates);
        assertSame(replacement, registrations[2].getCreateCodecCallback());
    }
}
