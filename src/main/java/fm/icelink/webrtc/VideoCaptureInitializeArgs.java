/*
 * The fields hold the capture settings that a VideoCaptureProvider reads from its initialize args.
 * The same object stays live after start: VideoCaptureProvider.switchToDeviceNumber replaces its
 * device number and switchParameters overwrites its size and frame rate, then each one restarts
 * the provider.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Arguments for VideoCaptureProvider.initialize: the video to capture and, for a provider that also
 * captures audio, the audio settings.
 */
public class VideoCaptureInitializeArgs extends fm.Serializable
{
    private LocalMediaStream _localStream;
    /**
     * This starts without a value, which VideoCaptureProvider.getDeviceNumber reads as device 0.
     */
    private NullableInteger _deviceNumber = new NullableInteger();
    private int _width;
    private int _height;
    /**
     * switchParameters overwrites this only when it is given a rate above 0.
     */
    private int _frameRate;
    private int _clockRate;
    private boolean _audio;
    /**
     * This starts without a value, like _deviceNumber.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();
    private int _audioChannels;
    private int _audioClockRate;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    /**
     * Never null; without a value for the default device.
     */
    public NullableInteger getDeviceNumber()
    {
        return _deviceNumber;
    }

    public void setDeviceNumber(NullableInteger value)
    {
        _deviceNumber = value;
    }

    public int getWidth()
    {
        return _width;
    }

    /**
     * switchParameters sets this together with the height before it restarts the provider.
     */
    public void setWidth(int value)
    {
        _width = value;
    }

    public int getHeight()
    {
        return _height;
    }

    public void setHeight(int value)
    {
        _height = value;
    }

    public int getFrameRate()
    {
        return _frameRate;
    }

    public void setFrameRate(int value)
    {
        _frameRate = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public boolean getAudio()
    {
        return _audio;
    }

    public void setAudio(boolean value)
    {
        _audio = value;
    }

    /**
     * Never null; without a value for the default device.
     */
    public NullableInteger getAudioDeviceNumber()
    {
        return _audioDeviceNumber;
    }

    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }

    public int getAudioChannels()
    {
        return _audioChannels;
    }

    public void setAudioChannels(int value)
    {
        _audioChannels = value;
    }

    public int getAudioClockRate()
    {
        return _audioClockRate;
    }

    public void setAudioClockRate(int value)
    {
        _audioClockRate = value;
    }
}
