/*
 * Recording starts by building the PCM format with SoundAudioRenderProvider.createFormat, opening
 * and starting a TargetDataLine on the chosen mixer, then handing startReading a reader that fills
 * each frame buffer from that line. Stopping runs in reverse: the reader stops, then the line is
 * stopped and closed. The shared _line is set in start and used by the reader and by stop.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleFunction;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Records a sound device through javax.sound.sampled and raises 20 ms frames of 16-bit PCM at the
 * initialize args' clock rate and channels. Device n is the n-th mixer that can record (0, the
 * default, when the args give none).
 */
public class SoundAudioCaptureProvider extends AudioCaptureProvider
{
    private TargetDataLine _line;

    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs)
    {
    }

    @Override
    public void destroy()
    {
    }

    /**
     * Returns false when the device is missing or busy.
     */
    @Override
    public boolean start()
    {
        AudioCaptureInitializeArgs args = getInitializeArgs();
        AudioFormat format = SoundAudioRenderProvider.createFormat(args.getClockRate(), args.getChannels());
        // A 20 ms frame is clockRate/50 samples times the frame size, which is 2 bytes per
        // channel; for example, 48000 Hz stereo gives 960 × 4 = 3840 bytes.
        final int frameLength = args.getClockRate() / 50 * format.getFrameSize();
        try
        {
            // The device number indexes getMixers(); a number past its end throws here and is
            // caught, so start returns false.
            _line = (TargetDataLine) getMixers().get(getDeviceNumber()).getLine(new DataLine.Info(TargetDataLine.class, format));
            _line.open(format);
        }
        catch (Exception ex)
        {
            Log.error("Could not open the audio device.", ex);
            return false;
        }
        _line.start();
        startReading(frameLength, new SingleFunction<byte[], Integer>()
        {
            public Integer invoke(byte[] data)
            {
                // The count of bytes read is returned; it can fall short of data.length when the
                // line is stopped or closed mid-read.
                return _line.read(data, 0, data.length);
            }
        });
        return true;
    }

    @Override
    public void stop() throws Exception
    {
        // The reader is stopped before the line it reads from.
        stopReading();
        _line.stop();
        _line.close();
    }

    @Override
    public String[] getDeviceNames()
    {
        // Names come from the same getMixers() list that start indexes, so name i belongs to
        // device number i.
        ArrayList<Mixer> mixers = getMixers();
        String[] names = new String[mixers.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = mixers.get(i).getMixerInfo().getName();
        }
        return names;
    }

    @Override
    public String getLabel()
    {
        return "Sound Audio";
    }

    /**
     * Only mixers that support a TargetDataLine are kept, in AudioSystem order.
     */
    private static ArrayList<Mixer> getMixers()
    {
        ArrayList<Mixer> mixers = new ArrayList<Mixer>();
        for (Mixer.Info info : AudioSystem.getMixerInfo())
        {
            Mixer mixer = AudioSystem.getMixer(info);
            if (mixer.isLineSupported(new Line.Info(TargetDataLine.class)))
            {
                mixers.add(mixer);
            }
        }
        return mixers;
    }
}
