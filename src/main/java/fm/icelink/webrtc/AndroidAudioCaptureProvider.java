package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone with AudioRecord and raises 20 ms frames of 16-bit PCM at the
 * initialize args' clock rate and channels.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider
{
    private AudioRecord _record;
    private Thread _thread;
    private volatile boolean _recording;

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
        final int frameLength = args.getClockRate() / 50 * args.getChannels() * 2;
        int bufferSize = Math.max(frameLength * 4, AudioRecord.getMinBufferSize(args.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        _record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, args.getClockRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (_record.getState() != AudioRecord.STATE_INITIALIZED)
        {
            _record.release();
            return false;
        }
        _record.startRecording();
        _recording = true;
        _thread = new Thread()
        {
            @Override
            public void run()
            {
                while (_recording)
                {
                    byte[] data = new byte[frameLength];
                    int length = _record.read(data, 0, frameLength);
                    if (length > 0)
                    {
                        raiseFrame(new AudioBuffer(data, 0, length));
                    }
                }
            }
        };
        _thread.start();
        return true;
    }

    @Override
    public void stop() throws Exception
    {
        _recording = false;
        _thread.join();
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
