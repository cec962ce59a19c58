/*
 * Links two conferences in memory through VideoStreamTest's helper and sends PCM from a direct
 * capture provider on A to a recording render provider on B, with a pass-through codec registered
 * before each test. The tests cover sample-exact delivery and filtering by peer id, cleanup on
 * unlink, render volume clipping and mute, capture mute and levels, once-only render initialize
 * and destroy, and how codec registrations are keyed and checked.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.Conference;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class AudioStreamTest
{
    /** The caller's codec: PCM as it is. */
    static class TestPcm extends AudioCodec
    {
        /**
         * Records every instance so a test can check that each one was destroyed; setUp clears it
         * because it is static.
         */
        static ArrayList<TestPcm> created = new ArrayList<>();
        boolean destroyed;

        TestPcm()
        {
            created.add(this);
        }

        public byte[] encode(AudioBuffer frame)
        {
            // Copies only the frame's window from index to index plus length.
            return Arrays.copyOfRange(frame.getData(), frame.getIndex(), frame.getIndex() + frame.getLength());
        }

        public AudioBuffer decode(byte[] encoded)
        {
            return new AudioBuffer(encoded, 0, encoded.length);
        }

        public RTPPacket[] packetize(byte[] encoded)
        {
            // Sends the whole encoded frame as one packet using VideoStreamTest's helper.
            return VideoStreamTest.onePacket(encoded);
        }

        public byte[] depacketize(RTPPacket packet)
        {
            return packet.getPayload();
        }

        public void destroy()
        {
            destroyed = true;
        }
    }

    static class Renderer extends AudioRenderProvider
    {
        /**
         * Keeps a copy of each rendered window, so later writes into the buffer do not change what
         * was recorded.
         */
        ArrayList<byte[]> frames = new ArrayList<>();
        /**
         * Call counts, so that once-only initialize and destroy can be checked.
         */
        int initialized, destroyed;

        public void initialize(AudioRenderInitializeArgs renderArgs)
        {
            initialized++;
        }

        public void render(AudioBuffer frame)
        {
            frames.add(Arrays.copyOfRange(frame.getData(), frame.getIndex(), frame.getIndex() + frame.getLength()));
        }

        public void destroy()
        {
            destroyed++;
        }
    }

    DirectAudioCaptureProvider capture = new DirectAudioCaptureProvider();
    Renderer renderer = new Renderer();
    LocalMediaStream localB = new LocalMediaStream();
    Conference a;

    static AudioBuffer pcm(int... samples)
    {
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++)
        {
            // Two bytes per sample at offset i * 2, so pcm(1, -2) yields four bytes.
            SoundUtility.writePcmShort((short) samples[i], data, i * 2);
        }
        return new AudioBuffer(data, 0, data.length);
    }

    @Before
    public void setUp() throws Exception
    {
        TestPcm.created.clear();
        // A dynamic payload type (-1), two channels at 48000 and preferred, so pcm is offered
        // first.
        AudioStream.registerCodec("pcm", 48000, 2, -1, TestPcm::new, true);
        LocalMediaStream localA = new LocalMediaStream();
        localA.setAudioCaptureProvider(capture);
        capture.startInternal();
        // Every remote stream on B gets this one renderer.
        localB.setCreateAudioRenderProvider(args -> renderer);
        a = new Conference(new Stream[] { new AudioStream(localA) });
        // Linking B initializes the renderer once; unlinking uses the peer id "B".
        VideoStreamTest.link(a, new Conference(new Stream[] { new AudioStream(localB) }));
    }

    @Test
    public void pcmSentOnAIsRenderedOnBSampleForSampleUntilUnlink() throws Exception
    {
        capture.sendFrame(pcm(1, -2, 300, -32768));
        assertArrayEquals(pcm(1, -2, 300, -32768).getData(), renderer.frames.get(0));
        // The extra argument lists the peer ids to send to: "C" is not linked, so only the frame
        // for "B" is rendered.
        capture.sendFrame(pcm(5), new String[] { "C" });
        capture.sendFrame(pcm(6), new String[] { "B" });
        assertEquals(2, renderer.frames.size());
        assertArrayEquals(pcm(6).getData(), renderer.frames.get(1));

        a.unlink("B");
        capture.sendFrame(pcm(7));
        assertEquals(2, renderer.frames.size());
        // After unlink, the renderer was destroyed once and every codec made, at least four, was
        // destroyed.
        assertEquals(1, renderer.destroyed);
        assertTrue(TestPcm.created.size() >= 4);
        TestPcm.created.forEach(codec -> assertTrue(codec.destroyed));
    }

    @Test
    public void volumeClipsAndMuteSilencesWithOneMutedEvent() throws Exception
    {
        renderer.setVolume(2);
        capture.sendFrame(pcm(20000, -20000, 100));
        // Volume 2 doubles each sample and clips: 20000 becomes 40000, clipped to 32767; -20000
        // clips to -32768; 100 becomes 200.
        assertArrayEquals(pcm(32767, -32768, 200).getData(), renderer.frames.get(0));
        AudioBuffer fromIndex = new AudioBuffer(pcm(1, 10, 20).getData(), 2, 4);
        renderer.renderInternal(fromIndex);
        // Scaling writes back into the buffer's array and only inside its window, index 2 and
        // length 4: samples 10 and 20 become 20 and 40, while the sample before the window stays
        // 1.
        assertArrayEquals(pcm(1, 20, 40).getData(), fromIndex.getData());

        int[] muted = { 0 };
        renderer.addOnMuted(e -> muted[0]++);
        renderer.mute();
        renderer.mute();
        capture.sendFrame(pcm(5, 6));
        assertArrayEquals(pcm(0, 0).getData(), renderer.frames.get(2));
        // A second mute raises no second Muted event; muted frames render as zeros.
        assertEquals(1, muted[0]);
    }

    @Test
    public void mutedCaptureSendsSilenceUntilUnmuted() throws Exception
    {
        ArrayList<Double> levels = new ArrayList<>();
        capture.addOnLevel(e -> levels.add(e.getLevel()));
        assertTrue(capture.mute());
        capture.sendFrame(pcm(16384, -16384));
        capture.unmute();
        capture.sendFrame(pcm(16384, -16384));
        assertArrayEquals(pcm(0, 0).getData(), renderer.frames.get(0));
        assertArrayEquals(pcm(16384, -16384).getData(), renderer.frames.get(1));
        // The muted frame reports level 0.0; unmuted, 16384 against a full scale of 32768 gives
        // 0.5.
        assertEquals(Arrays.asList(0.0, 0.5), levels);
    }

    @Test
    public void renderProviderIsInitializedAndDestroyedOnce() throws Exception
    {
        // setUp's linking already initialized the renderer, so this call returns false.
        assertFalse(renderer.initializeInternal(new AudioRenderInitializeArgs()));
        a.unlink("B");
        // The unlink already destroyed it, so a repeat destroy returns false.
        assertFalse(renderer.destroyInternal());
        assertEquals(1, renderer.initialized);
        assertEquals(1, renderer.destroyed);
    }

    @Test
    public void registrationsAreKeyedByNameClockAndChannelsWithParametersOnlyForStereo() throws Exception
    {
        AudioStream.registerCodec("mono", 8000, 1, -1, TestPcm::new, false);
        AudioStream.registerCodec("mono", 8000, 2, -1, TestPcm::new, false);
        AudioStream.registerCodec("mono", 8000, 1, 0, TestPcm::new, false);
        StreamFormat[] formats = new AudioStream(localB).getFormats();
        assertEquals("pcm", formats[0].getEncodingName());
        StreamFormat[] mono = Arrays.stream(formats).filter(f -> f.getEncodingName().equals("mono")).toArray(StreamFormat[]::new);
        assertEquals(2, mono.length);
        assertEquals("2", mono[0].getEncodingParameters());
        assertNull(mono[1].getEncodingParameters());
        // The first and third registrations share name, clock and channels, so one format is left
        // for them, carrying static payload type 0; the stereo one carries "2" as its parameters.
        assertEquals(0, mono[1].getPayloadType());

        for (int payloadType : new int[] { 72, 128 })
        {
            // Payload types 72 and 128 are refused.
            assertThrows(Exception.class, () -> AudioStream.registerCodec("x", 8000, 1, payloadType, TestPcm::new, false));
        }
        // A null encoding name and a negative clock rate are refused as well.
        assertThrows(Exception.class, () -> AudioStream.registerCodec(null, 8000, 1, -1, TestPcm::new, false));
        assertThrows(Exception.class, () -> AudioStream.registerCodec("x", -1, 1, -1, TestPcm::new, false));
    }
}
