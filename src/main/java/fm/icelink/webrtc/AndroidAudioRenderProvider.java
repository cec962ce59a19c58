/*
 * Plays decoded audio through a streaming voice-call AudioTrack. initialize creates and starts the
 * track using the arguments' clock rate and channels, render writes each frame's bytes to it, and
 * destroy stops and releases it. render therefore works only between initialize and destroy.
 */
package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16-bit PCM with an AudioTrack at the initialize args' clock rate and channels.
 */
public class AndroidAudioRenderProvider extends AudioRenderProvider
{
    private AudioTrack _track;

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs)
    {
        int channelConfig = renderArgs.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The buffer holds at least 100 ms of audio: clockRate / 10 samples × channels × 2 bytes.
        // For example, 48000 Hz stereo gives 4800 × 2 × 2 = 19200, or the platform minimum if that
        // is larger.
        int bufferSize = Math.max(renderArgs.getClockRate() / 10 * renderArgs.getChannels() * 2, AudioTrack.getMinBufferSize(renderArgs.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        _track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, renderArgs.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        _track.play();
    }

    @Override
    public void render(AudioBuffer audioBuffer)
    {
        _track.write(audioBuffer.getData(), audioBuffer.getIndex(), audioBuffer.getLength());
    }

    @Override
    public void destroy()
    {
        _track.stop();
        _track.release();
    }
}
