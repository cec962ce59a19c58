package fm.icelink.webrtc;

import fm.Delegate;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * Base for audio sources: frames are 16-bit PCM, each raised frame also raises its level, and
 * while muted each frame is silenced.
 */
public abstract class AudioCaptureProvider extends CaptureProvider<AudioCaptureProvider, AudioCaptureInitializeArgs, AudioBuffer>
{
    private SingleAction<AudioCaptureLevelArgs> _onLevel;
    private SingleAction<AudioDeviceNumberChangedArgs> _onDeviceNumberChanged;
    private Thread _readThread;
    private volatile boolean _reading;

    public SingleAction<AudioCaptureLevelArgs> addOnLevel(SingleAction<AudioCaptureLevelArgs> value)
    {
        // Returns the handler it was given, so the caller can pass it to removeOnLevel later.
        _onLevel = (SingleAction<AudioCaptureLevelArgs>) Delegate.combine(_onLevel, value);
        return value;
    }

    public void removeOnLevel(SingleAction<AudioCaptureLevelArgs> value)
    {
        _onLevel = (SingleAction<AudioCaptureLevelArgs>) Delegate.remove(_onLevel, value);
    }

    public SingleAction<AudioDeviceNumberChangedArgs> addOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
        return value;
    }

    public void removeOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
    {
        _onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
    }

    /**
     * Gets the device number of the initialize args, 0 when none was given.
     */
    public int getDeviceNumber()
    {
        AudioCaptureInitializeArgs args = getInitializeArgs();
        // 0 both before initialize and when no device number was given.
        return args == null || !args.getDeviceNumber().getHasValue() ? 0 : args.getDeviceNumber().getValue();
    }

    /**
     * Restarts on another device when it differs from the current one.
     */
    public void switchToDeviceNumber(int deviceNumber)
    {
        AudioCaptureInitializeArgs args = getInitializeArgs();
        // Does nothing before initialize or when the device is unchanged. A switch to 0 when no
        // device was given is a no-op too.
        if (args != null && deviceNumber != getDeviceNumber())
        {
            // The args are updated before restart, so the reinitialize opens the new device.
            args.setDeviceNumber(new NullableInteger(deviceNumber));
            restart();
            // Raised after restart even if it failed, since restart logs failures instead of
            // throwing.
            SingleAction<AudioDeviceNumberChangedArgs> handler = _onDeviceNumberChanged;
            if (handler != null)
            {
                AudioDeviceNumberChangedArgs changedArgs = new AudioDeviceNumberChangedArgs();
                changedArgs.setCaptureProvider(this);
                changedArgs.setDeviceNumber(deviceNumber);
                handler.invoke(changedArgs);
            }
        }
    }

    /**
     * Silences the frame while muted, then raises its level (root mean square of the samples, 0
     * to 1) before the frame.
     */
    @Override
    protected AudioBuffer processFrame(AudioBuffer frame)
    {
        // The frame is silenced before the level is computed, so a muted frame reports level 0.
        if (getIsMuted())
        {
            frame.mute();
        }
        // The level is only computed when a handler is attached.
        SingleAction<AudioCaptureLevelArgs> handler = _onLevel;
        if (handler != null)
        {
            double sum = 0;
            // An odd trailing byte is ignored; a 3840-byte frame has 1920 samples.
            int samples = frame.getLength() / 2;
            for (int i = 0; i < samples; i++)
            {
                // Dividing by 32768 maps -32768..32767 onto -1 up to just under 1.
                double sample = SoundUtility.readPcmShort(frame.getData(), frame.getIndex() + i * 2) / 32768.0;
                sum += sample * sample;
            }
            AudioCaptureLevelArgs levelArgs = new AudioCaptureLevelArgs();
            levelArgs.setCaptureProvider(this);
            // An empty frame gives 0 instead of dividing by zero.
            levelArgs.setLevel(samples == 0 ? 0 : Math.sqrt(sum / samples));
            handler.invoke(levelArgs);
        }
        return frame;
    }

    /**
     * Raises frames of frameLength bytes, each filled by read (which returns the bytes it read), on
     * a thread of their own until stopReading.
     */
    protected void startReading(final int frameLength, final SingleFunction<byte[], Integer> read)
    {
        _reading = true;
        _readThread = new Thread()
        {
            @Override
            public void run()
            {
                // _reading is volatile, so the loop sees stopReading's write.
                while (_reading)
                {
                    // A new array per frame, because the raised frame hands this array to the
                    // handlers.
                    byte[] data = new byte[frameLength];
                    int length = read.invoke(data);
                    if (length > 0)
                    {
                        raiseFrame(new AudioBuffer(data, 0, length));
                    }
                }
            }
        };
        _readThread.start();
    }

    protected void stopReading() throws InterruptedException
    {
        _reading = false;
        // Waits for the current read to return, so a read that blocks also blocks stop.
        _readThread.join();
    }
}
