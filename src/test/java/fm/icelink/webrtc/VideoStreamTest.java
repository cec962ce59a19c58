/*
 * Runs two in-process conferences. A captures through a DirectVideoCaptureProvider and B renders
 * into a Renderer. A fake VP8 codec is registered, so frames keep their pixels through encode,
 * packetize, depacketize and decode. The tests check that B starts rendering only from a key
 * frame, which the codec makes after a PLI, and that sends can be limited to named peers. They
 * also check that unlink destroys the renderer and every codec created, and that bypass decode
 * hands encoded frames straight to the renderer.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.Conference;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class VideoStreamTest
{
    /** The caller's codec: a VP8 frame tag, the size, raw I420 planes; a keyframe only after a PLI. */
    static class TestVp8 extends VideoCodec
    {
        /**
         * These are static so the tests can count across every instance the streams create; setUp
         * resets them before each test.
         */
        static ArrayList<TestVp8> created = new ArrayList<>();
        static int plis, decoded;
        static boolean holdKeyFrames;
        /**
         * keyFrameRequested belongs to one instance. A PLI on an encoder sets it, and it is
         * cleared once a key frame is written.
         */
        boolean keyFrameRequested, destroyed;

        TestVp8()
        {
            created.add(this);
        }

        public void processRTCP(RTCPPacket[] packets)
        {
            for (RTCPPacket packet : packets)
            {
                // Only an encoder counts a PLI; a decoder given the same RTCP ignores it.
                if (packet instanceof RTCPPliPacket && getUsage() == CodecUsage.Encoder)
                {
                    plis++;
                    keyFrameRequested = true;
                }
            }
        }

        public byte[] encode(VideoBuffer frame)
        {
            // While holdKeyFrames is set, the request stays pending, so a later frame can still
            // become the key frame.
            boolean key = keyFrameRequested && !holdKeyFrames;
            // Clears the request only when this frame is actually a key frame.
            keyFrameRequested &= !key;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The tag byte is 0x10 for a key frame and 0x11 otherwise, followed by two zero bytes
            // and one byte each for width and height. Decode reads these back as signed bytes, so
            // both sizes must stay below 128.
            out.writeBytes(new byte[] { (byte) (key ? 0x10 : 0x11), 0, 0, (byte) frame.getWidth(), (byte) frame.getHeight() });
            for (VideoPlane plane : frame.getPlanes())
            {
                out.writeBytes(plane.getData());
            }
            return out.toByteArray();
        }

        public VideoBuffer decode(byte[] encoded)
        {
            decoded++;
            // Worked example for a 2x2 frame: Y takes bytes 5 to 8, u = 9 and v = 9 + 1 * 1 = 10,
            // so U is byte 9 and V runs from 10 to the end. The chroma size rounds odd dimensions
            // up.
            int w = encoded[3], h = encoded[4], u = 5 + w * h, v = u + (w + 1) / 2 * ((h + 1) / 2);
            return new VideoBuffer(w, h, new VideoPlane(Arrays.copyOfRange(encoded, 5, u)), new VideoPlane(Arrays.copyOfRange(encoded, u, v)), new VideoPlane(Arrays.copyOfRange(encoded, v, encoded.length)));
        }

        public RTPPacket[] packetize(byte[] encoded)
        {
            return onePacket(encoded);
        }

        public byte[] depacketize(RTPPacket packet)
        {
            // The payload is the whole encoded frame, because packetize always makes exactly one
            // packet.
            return packet.getPayload();
        }

        public void destroy()
        {
            destroyed = true;
        }
    }

    static class Renderer extends VideoRenderProvider
    {
        /**
         * Every frame that B renders is kept in arrival order for the assertions.
         */
        ArrayList<VideoBuffer> frames = new ArrayList<>();
        /**
         * Kept so the bypass test can reach B's remote stream through the render args.
         */
        VideoRenderInitializeArgs args;

        public void initialize(VideoRenderInitializeArgs renderArgs)
        {
            args = renderArgs;
        }

        public void render(VideoBuffer frame)
        {
            frames.add(frame);
        }

        public void destroy()
        {
        }

        public Object getControl()
        {
            return null;
        }
    }

    DirectVideoCaptureProvider capture = new DirectVideoCaptureProvider();
    Renderer renderer = new Renderer();
    Conference a;

    static RTPPacket[] onePacket(byte[] payload)
    {
        RTPPacket packet = new RTPPacket();
        packet.setPayload(payload);
        // The marker flags the last RTP packet of a frame, so each single packet is a complete
        // frame.
        packet.setMarker(true);
        return new RTPPacket[] { packet };
    }

    /** Links conference a (peer "A") to b (peer "B") with the signalling done in-process. */
    static void link(Conference a, Conference b)
    {
        a.addOnLinkOfferAnswer(e -> b.receiveOfferAnswer(e.getOfferAnswer(), "A"));
        b.addOnLinkOfferAnswer(e -> a.receiveOfferAnswer(e.getOfferAnswer(), "B"));
        a.link("B");
    }

    /**
     * A 2x2 frame whose first Y byte is v, so frames can be told apart, with one byte each of U
     * and V, matching the sizes decode cuts out.
     */
    static VideoBuffer frame(int v)
    {
        return new VideoBuffer(2, 2, new VideoPlane(new byte[] { (byte) v, 1, 2, 3 }), new VideoPlane(new byte[] { 4 }), new VideoPlane(new byte[] { 5 }));
    }

    /**
     * Compares the Y, U and V planes byte for byte; the width and height are not compared.
     */
    static void assertPixels(VideoBuffer expected, VideoBuffer actual)
    {
        for (int i = 0; i < 3; i++)
        {
            assertArrayEquals(expected.getPlanes()[i].getData(), actual.getPlanes()[i].getData());
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The counters and the flag are static, so they must be cleared before each test.
        TestVp8.created.clear();
        TestVp8.plis = TestVp8.decoded = 0;
        TestVp8.holdKeyFrames = false;
        // Registers TestVp8 under the name VP8 with a 90000 clock rate. The factory makes a new
        // instance each time a stream asks for a codec.
        VideoStream.registerCodec("VP8", 90000, -1, TestVp8::new, true);
        LocalMediaStream localA = new LocalMediaStream(), localB = new LocalMediaStream();
        localA.setVideoCaptureProvider(capture);
        capture.startInternal();
        // B hands back the same Renderer for any render args, so the tests can inspect it.
        localB.setCreateVideoRenderProvider(args -> renderer);
        a = new Conference(new Stream[] { new VideoStream(localA) });
        link(a, new Conference(new Stream[] { new VideoStream(localB) }));
    }

    @Test
    public void framesSentOnAAreRenderedOnBFromAKeyFrameUntilUnlink() throws Exception
    {
        capture.sendFrame(frame(10));
        assertEquals(0, renderer.frames.size());
        // Frame 10 was a delta frame that B could not decode, so B sent a PLI. A's encoder then
        // wrote frame 20 as a key frame, and that is the first frame rendered.
        capture.sendFrame(frame(20));
        assertEquals(1, TestVp8.plis);
        assertPixels(frame(20), renderer.frames.get(0));

        // Addressed only to peer C, which is not linked, so B receives nothing.
        capture.sendFrame(frame(30), new String[] { "C" });
        // Addressed to B, so it arrives, and as a delta frame after the key frame it decodes.
        capture.sendFrame(frame(40), new String[] { "B" });
        assertEquals(2, renderer.frames.size());
        assertPixels(frame(40), renderer.frames.get(1));

        // After unlink, frames reach no peer, and B's renderer and all the codecs are torn down.
        a.unlink("B");
        capture.sendFrame(frame(50));
        assertEquals(2, renderer.frames.size());
        assertTrue(renderer.getIsDestroyed());
        assertEquals(4, TestVp8.created.size());
        TestVp8.created.forEach(codec -> assertTrue(codec.destroyed));
    }

    @Test
    public void pliIsRateLimitedWhileAKeyFrameIsPending() throws Exception
    {
        TestVp8.holdKeyFrames = true;
        // With key frames held back, A keeps sending delta frames even though its encoder has a
        // request pending.
        capture.sendFrame(frame(10));
        capture.sendFrame(frame(20));
        TestVp8.holdKeyFrames = false;
        capture.sendFrame(frame(30));
        // Two undecodable frames produced only one PLI, because B sent no new request while one
        // was still pending.
        assertEquals(1, TestVp8.plis);
        assertEquals(1, renderer.frames.size());
        // Frame 30 is the first key frame, so it is the first one rendered.
        assertPixels(frame(30), renderer.frames.get(0));
    }

    @Test
    public void bypassDecodeRendersEncodedFramesWithoutWaitingForAKeyFrame() throws Exception
    {
        ((RemoteVideoCaptureProvider) renderer.args.getRemoteStream().getVideoTracks()[0].getVideoCaptureProvider()).setBypassDecode(true);
        // With bypass on, B passes each encoded frame to the renderer as it arrives, with no key
        // frame needed and no decode.
        capture.sendFrame(frame(10));
        capture.sendFrame(frame(20));
        assertEquals(2, renderer.frames.size());
        // A bypassed frame carries width 0, and its first plane holds the encoded bytes.
        assertEquals(0, renderer.frames.get(0).getWidth());
        // A fresh encoder has no pending request, so this rebuilds the delta encoding of frame 10
        // to compare against.
        assertArrayEquals(new TestVp8().encode(frame(10)), renderer.frames.get(0).getPlanes()[0].getData());
        assertEquals(0, TestVp8.decoded);
    }
}
