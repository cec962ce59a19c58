/*
 * Runs the desktop default providers on a file-backed sound device and on a Swing panel painted
 * into an image. Audio capture is compared byte for byte with the input file and with the levels
 * it reports. Audio playback is compared with the output file after a volume change and a mute.
 * Video rendering is checked at two pixels for each scale mode. The input file is written once
 * before the tests; the capture test deletes it at its end so that a new capture fails.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import fm.DoubleAction;
import fm.SingleAction;

/**
 * The desktop default providers on the stand-in sound device of stubs/asound.conf (it records
 * target/sound-in.raw and plays into target/sound-out.raw) and on a Swing panel painted headless.
 */
public class DesktopProvidersTest
{
    /**
     * Holds three 20 ms frames written by writeInput. Only the capture test reads it, and that
     * test deletes it.
     */
    private static final Path IN = Paths.get("target/sound-in.raw");

    /**
     * 20 ms frames at 48000 Hz stereo, each of one amplitude with alternating signs, so a frame's
     * level is its amplitude.
     */
    private static byte[] pcm(int... amplitudes)
    {
        // Each 20 ms frame is 48000 x 0.02 = 960 samples per channel. Two channels of 16-bit
        // samples make 3840 bytes, or 1920 shorts, so i/1920 picks the frame.
        byte[] data = new byte[amplitudes.length * 3840];
        for (int i = 0; i < data.length / 2; i++)
        {
            // Each short has the opposite sign of the one before, so the left channel holds
            // +amplitude and the right -amplitude.
            SoundUtility.writePcmShort((short) (amplitudes[i / 1920] * (i % 2 == 0 ? 1 : -1)), data, i * 2);
        }
        return data;
    }

    // javax.sound probes the device once per process: the file must be there before any line opens.
    @BeforeClass
    public static void writeInput() throws Exception
    {
        Files.createDirectories(IN.getParent());
        // The reported levels are amplitude/32768: 8192 gives 0.25, 16384 gives 0.5 and 24576
        // gives 0.75.
        Files.write(IN, pcm(8192, 16384, 24576));
    }

    private static Exception start(LocalMediaStream stream, AudioCaptureProvider provider) throws Exception
    {
        // The failure callback stores its exception here. The helper returns null when no failure
        // was reported by the time start returns.
        final Exception[] failure = new Exception[1];
        LocalStartArgs args = new LocalStartArgs();
        args.setAudio(true);
        args.setOnFailure(new SingleAction<LocalStartFailureArgs>()
        {
            public void invoke(LocalStartFailureArgs e)
            {
                failure[0] = e.getException();
            }
        });
        stream.setAudioCaptureProvider(provider);
        stream.initialize();
        stream.start(args);
        return failure[0];
    }

    @Test
    public void capturesTheDeviceAndFailsWhenItIsMissing() throws Exception
    {
        final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        final ArrayList<Double> levels = new ArrayList<Double>();
        // The listeners keep only the first three frames and levels, so reads after the latch
        // opens do not change the assertions.
        final CountDownLatch frames = new CountDownLatch(3);
        LocalMediaStream stream = new LocalMediaStream();
        stream.addOnAudioLevel(new SingleAction<AudioCaptureLevelArgs>()
        {
            public void invoke(AudioCaptureLevelArgs e)
            {
                if (levels.size() < 3)
                {
                    levels.add(e.getLevel());
                }
            }
        });
        AudioCaptureProvider provider = DefaultProviders.getAudioCaptureProvider();
        provider.addOnFrame(new DoubleAction<AudioCaptureProvider, AudioBuffer>()
        {
            public void invoke(AudioCaptureProvider provider, AudioBuffer frame)
            {
                if (frames.getCount() > 0)
                {
                    samples.write(frame.getData(), frame.getIndex(), frame.getLength());
                    frames.countDown();
                }
            }
        });
        assertEquals(null, start(stream, provider));
        // Waits at most 5 s. If fewer frames arrive, the byte comparison below fails.
        frames.await(5, TimeUnit.SECONDS);
        stream.stop();
        assertArrayEquals(Files.readAllBytes(IN), samples.toByteArray());
        assertEquals("[0.25, 0.5, 0.75]", levels.toString());

        // With the input file gone, a new capture provider cannot open the device, and start
        // reports the message below.
        Files.delete(IN);
        assertEquals("Could not access audio device. Audio device is unavailable.", start(new LocalMediaStream(), DefaultProviders.getAudioCaptureProvider()).getMessage());
    }

    @Test
    public void playsOnTheDeviceAfterVolumeAndMute() throws Exception
    {
        AudioRenderProvider provider = DefaultProviders.getCreateAudioRenderProvider().invoke(null);
        AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
        args.setClockRate(48000);
        args.setChannels(2);
        provider.initializeInternal(args);
        // A volume of 0.5 turns the 16384 amplitude into 8192. The frame rendered after mute comes
        // out as silence, so the output is pcm(8192, 0).
        provider.setVolume(0.5f);
        provider.renderInternal(new AudioBuffer(pcm(16384), 0, 3840));
        provider.mute();
        provider.renderInternal(new AudioBuffer(pcm(16384), 0, 3840));
        provider.destroyInternal();
        assertArrayEquals(pcm(8192, 0), Files.readAllBytes(Paths.get("target/sound-out.raw")));
    }

    /**
     * A 40x20 frame, red with a green left quarter, in a 100x100 panel. Contain shows it 100x50
     * between black bars, cover 200x100 with the green quarter cropped away, stretch 100x100.
     */
    @Test
    public void paintsTheFrameScaledIntoThePanel() throws Exception
    {
        // Holds a 40x20 I420 frame: a 40x20 = 800-byte luma plane and 20x10 = 200-byte chroma
        // planes. Each chroma byte covers a 2x2 block, at index (i/80)*20 + (i%40)/2. Columns
        // below 10 form the left quarter.
        byte[] y = new byte[800], u = new byte[200], v = new byte[200];
        for (int i = 0; i < 800; i++)
        {
            boolean green = i % 40 < 10;
            y[i] = (byte) (green ? 145 : 81);
            u[i / 80 * 20 + i % 40 / 2] = (byte) (green ? 54 : 90);
            v[i / 80 * 20 + i % 40 / 2] = (byte) (green ? 34 : 240);
        }
        VideoBuffer frame = new VideoBuffer(40, 20, new VideoPlane(y), new VideoPlane(u), new VideoPlane(v));
        // colours (masked to the top two bits) at (60, 10) and (10, 50) for contain, cover, stretch
        int[][] expected = { { 0, 0xc000 }, { 0xc00000, 0xc00000 }, { 0xc00000, 0xc000 } };
        // expected is indexed by ordinal, so its rows follow the order of the LayoutScale
        // constants: contain, cover, stretch.
        for (LayoutScale scale : LayoutScale.values())
        {
            VideoRenderProvider provider = DefaultProviders.getCreateVideoRenderProvider(scale).invoke(null);
            provider.initializeInternal(new VideoRenderInitializeArgs());
            provider.renderInternal(frame);
            JPanel panel = (JPanel) provider.getControl();
            panel.setSize(100, 100);
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            // Masking each channel to its top two bits tolerates rounding in the colour
            // conversion. In contain, the image is 100x50 at y 25..75, so (60,10) is in the black
            // bar and (10,50) is green. In cover, the image spans x -50..150, which pushes the
            // 50-wide green quarter off the panel, so both points are red.
            int[] actual = { image.getRGB(60, 10) & 0xc0c0c0, image.getRGB(10, 50) & 0xc0c0c0 };
            assertArrayEquals(scale.toString(), expected[scale.ordinal()], actual);
        }
    }
}
