package fm.icelink.webrtc;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays audio on the default sound device through javax.sound.sampled.
 */
public class SoundAudioRenderProvider extends AudioRenderProvider
{
    private SourceDataLine _line;

    /**
     * The format of AudioBuffer: signed 16-bit little-endian PCM.
     */
    static AudioFormat createFormat(int clockRate, int channels)
    {
        // Signed and not big-endian, so two bytes per sample per channel, low byte first.
        return new AudioFormat(clockRate, 16, channels, true, false);
    }

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception
    {
        AudioFormat format = createFormat(renderArgs.getClockRate(), renderArgs.getChannels());
        // Uses the system's default mixer for this format.
        _line = AudioSystem.getSourceDataLine(format);
        _line.open(format);
        _line.start();
    }

    @Override
    public void render(AudioBuffer audioBuffer)
    {
        // SourceDataLine.write blocks until all the bytes are queued to the device.
        _line.write(audioBuffer.getData(), audioBuffer.getIndex(), audioBuffer.getLength());
    }

    /**
     * Closes the line; a line that failed to open leaves nothing to close.
     */
    @Override
    public void destroy()
    {
        if (_line != null)
        {
            _line.close();
        }
    }
}
