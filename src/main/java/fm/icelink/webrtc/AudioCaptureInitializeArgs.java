/*
 * Holds the capture settings as plain fields with no checks. The caller fills them, and a capture
 * provider reads them back through getInitializeArgs; for example, AndroidAudioCaptureProvider
 * reads the clock rate and channels. Both device numbers start as empty NullableIntegers, so they
 * are non-null until a setter stores null. The video fields apply only to a provider that also
 * captures video.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Arguments for AudioCaptureProvider.initialize: the audio to capture and, for a provider that also
 * captures video, the video settings.
 */
public class AudioCaptureInitializeArgs extends fm.Serializable
{
    private LocalMediaStream _localStream;
    private NullableInteger _deviceNumber = new NullableInteger();
    /**
     * Samples per second per channel. The Android provider divides it by 50 to size 20 ms frames,
     * so a rate of 0 gives empty frames.
     */
    private int _clockRate;
    /**
     * The channel count. On Android, 2 selects stereo and any other value selects mono.
     */
    private int _channels;
    private boolean _video;
    private NullableInteger _videoDeviceNumber = new NullableInteger();
    private int _videoWidth;
    private int _videoHeight;
    private int _videoFrameRate;
    private int _videoClockRate;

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

    /**
     * Keep this non-null. AudioCaptureProvider.getDeviceNumber and switchToDeviceNumber call
     * getHasValue on it without checking for null.
     */
    public void setDeviceNumber(NullableInteger value)
    {
        _deviceNumber = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public int getChannels()
    {
        return _channels;
    }

    public void setChannels(int value)
    {
        _channels = value;
    }

    public boolean getVideo()
    {
        return _video;
    }

    public void setVideo(boolean value)
    {
        _video = value;
    }

    /**
     * Never null; without a value for the default device.
     */
    public NullableInteger getVideoDeviceNumber()
    {
        return _videoDeviceNumber;
    }

    /**
     * Keep this non-null, because the getter promises a value that is never null.
     */
    public void setVideoDeviceNumber(NullableInteger value)
    {
        _videoDeviceNumber = value;
    }

    public int getVideoWidth()
    {
        return _videoWidth;
    }

    public void setVideoWidth(int value)
    {
        _videoWidth = value;
    }

    public int getVideoHeight()
    {
        return _videoHeight;
    }

    public void setVideoHeight(int value)
    {
        _videoHeight = value;
    }

    public int getVideoFrameRate()
    {
        return _videoFrameRate;
    }

    public void setVideoFrameRate(int value)
    {
        _videoFrameRate = value;
    }

    public int getVideoClockRate()
    {
        return _videoClockRate;
    }

    public void setVideoClockRate(int value)
    {
        _videoClockRate = value;
    }
}
