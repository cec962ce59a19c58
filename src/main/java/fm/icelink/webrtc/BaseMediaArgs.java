/*
 * Holds the media settings shared by LocalMediaStream.start's arguments and its success results,
 * as plain fields with no checks. The example sets audio, video, a 4 × 2 size and 15 frames per
 * second on the start arguments, and reads getAudio and getVideo back from the success arguments.
 * Numbers default to 0, booleans to false, and the scales, source and local stream to null until
 * set.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * The media settings shared by the arguments of LocalMediaStream.start and its results.
 */
public abstract class BaseMediaArgs extends fm.Serializable
{
    private boolean _audio;
    private boolean _video;
    /**
     * The width and height are in pixels. Example.java asks for 4 × 2 to match the single frame it
     * sends.
     */
    private int _videoWidth;
    private int _videoHeight;
    private int _videoFrameRate;
    /**
     * Both device numbers start as empty NullableIntegers, which select the default device rather
     * than null.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();
    private NullableInteger _videoDeviceNumber = new NullableInteger();
    /**
     * The scale, preview scale and source defaults stay null unless set, so code that reads them
     * must handle null.
     */
    private LayoutScale _defaultVideoScale;
    private LayoutScale _defaultVideoPreviewScale;
    private VideoSource _defaultVideoSource;
    /**
     * The local stream stays null until setLocalStream is called.
     */
    private LocalMediaStream _localStream;

    public boolean getAudio()
    {
        return _audio;
    }

    public void setAudio(boolean value)
    {
        _audio = value;
    }

    public boolean getVideo()
    {
        return _video;
    }

    public void setVideo(boolean value)
    {
        _video = value;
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

    /**
     * Gets the audio device number; never null, without a value for the default device.
     */
    public NullableInteger getAudioDeviceNumber()
    {
        return _audioDeviceNumber;
    }

    /**
     * Keep this non-null, because getAudioDeviceNumber promises a value that is never null.
     */
    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }

    /**
     * Gets the video device number; never null, without a value for the default device.
     */
    public NullableInteger getVideoDeviceNumber()
    {
        return _videoDeviceNumber;
    }

    /**
     * Keep this non-null, because getVideoDeviceNumber promises a value that is never null.
     */
    public void setVideoDeviceNumber(NullableInteger value)
    {
        _videoDeviceNumber = value;
    }

    public LayoutScale getDefaultVideoScale()
    {
        return _defaultVideoScale;
    }

    public void setDefaultVideoScale(LayoutScale value)
    {
        _defaultVideoScale = value;
    }

    public LayoutScale getDefaultVideoPreviewScale()
    {
        return _defaultVideoPreviewScale;
    }

    public void setDefaultVideoPreviewScale(LayoutScale value)
    {
        _defaultVideoPreviewScale = value;
    }

    public VideoSource getDefaultVideoSource()
    {
        return _defaultVideoSource;
    }

    public void setDefaultVideoSource(VideoSource value)
    {
        _defaultVideoSource = value;
    }

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }
}
