/*
 * Captures microphone audio through the base class's reading loop. initialize does nothing itself;
 * start builds an AudioRecord from the arguments saved by the last initializeInternal, starts
 * recording, and passes startReading a function that fills each frame buffer from the recorder on
 * the reading thread. stop ends that thread first, then stops and releases the recorder.
 */
package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import fm.SingleFunction;

/**
 * Records the microphone with AudioRecord and raises 20 ms frames of 16-bit PCM at the
 * initialize args' clock rate and channels.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider
{
    private AudioRecord _record;

    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs)
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public boolean start()
    {
        AudioCaptureInitializeArgs args = getInitializeArgs();
        int channelConfig = args.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Gives the number of bytes in a 20 ms frame: clockRate / 50 samples per channel ×
        // channels × 2 bytes. For example, 48000 Hz stereo gives 960 × 2 × 2 = 3840.
        final int frameLength = args.getClockRate() / 50 * args.getChannels() * 2;
        // The buffer holds four frames, or the platform minimum if that is larger.
        int bufferSize = Math.max(frameLength * 4, AudioRecord.getMinBufferSize(args.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        _record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, args.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // On a failed setup the recorder is released and start returns false, so startInternal
        // does not mark the provider as running.
        if (_record.getState() != AudioRecord.STATE_INITIALIZED)
        {
            _record.release();
            return false;
        }
        _record.startRecording();
        startReading(frameLength, new SingleFunction<byte[], Integer>()
        {
            public Integer invoke(byte[] data)
            {
                return _record.read(data, 0, data.length);
            }
        });
        return true;
    }

    @Override
    public void stop() throws Exception
    {
        // The reading thread is joined before the recorder is stopped and released, so no read
        // runs against a released recorder.
        stopReading();
        _record.stop();
        _record.release();
    }

    @Override
    public String[] getDeviceNames()
    {
        return new String[] { getLabel() };
    }

    @Override
    public String getLabel()
    {
        return "Microphone";
    }
}
