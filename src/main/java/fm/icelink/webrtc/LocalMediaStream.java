/*
 * Represents the local capture side of a media stream. It holds an optional audio and an optional
 * video capture provider, and offers device selection, pause and resume, and preview mute on top
 * of them. It also stores render-provider factory callbacks and default layout settings. Callers
 * must call initialize before start or stop. start initializes and starts audio first, then video,
 * adds a track for each, and reports the outcome through the callbacks in LocalStartArgs; any
 * start failure stops the whole stream. Provider level and device-number events are forwarded
 * through wrapper actions that move with the provider whenever it is replaced. Most queries return
 * 0, an empty array, false or null when no provider is set.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

/**
 * Represents a local media stream.
 */
public class LocalMediaStream extends MediaStream
{
	/**
	 * Gets the local audio capture provider.
	 */
	public AudioCaptureProvider getAudioCaptureProvider()
	{
		return __audioCaptureProvider;
	}
	/**
	 * Backing field for the audio provider; change it only through setAudioCaptureProvider so the
	 * level and device-number forwarding moves with it, and note that stop sets it back to null.
	 */
	private AudioCaptureProvider __audioCaptureProvider;
	
	/**
	 * Gets a list of local audio device names.
	 */
	public String[] getAudioDeviceNames()
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		// With no provider there are no devices, so an empty array is returned rather than null;
		// useNextAudioDevice relies on this to get a count of zero.
		if (captureProvider == null)
		{
			return new String[0];
		}
		else
		{
			return captureProvider.getDeviceNames();
		}
	}
	
	/**
	 * Gets the local audio device number.
	 */
	public int getAudioDeviceNumber()
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		if (captureProvider == null)
		{
			// Zero doubles as the no-provider default, so a result of zero does not by itself show
			// that a device is selected.
			return 0;
		}
		else
		{
			return captureProvider.getDeviceNumber();
		}
	}
	
	/**
	 * Gets a value indicating whether local audio capture is paused.
	 */
	public boolean getAudioIsPaused()
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		// Paused means a provider exists but is not running, so a provider that has been set but
		// not yet started also reads as paused, while having no provider reads as not paused.
		return captureProvider != null && !captureProvider.getIsRunning();
	}
	
	/**
	 * Factory callback that this class only stores; stop clears it to null.
	 */
	private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
	
	/**
	 * Gets the callback which is fired when a new remote audio track has been received
	 * and used to create a new audio render provider.
	 */
	public SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider()
	{
		return _createAudioRenderProvider;
	}
	
	/**
	 * Stored the same way as the audio factory and likewise cleared to null by stop.
	 */
	private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
	
	/**
	 * Gets the callback which is fired when a new remote video track has been received
	 * and used to create a new video render provider.
	 */
	public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider()
	{
		return _createVideoRenderProvider;
	}
	
	/**
	 * The default scale and source fields are plain stored settings with no effect inside this
	 * class; they stay null until set, and stop does not clear them.
	 */
	private LayoutScale _defaultVideoPreviewScale;
	
	/**
	 * Gets the desired default video preview scale.
	 */
	public LayoutScale getDefaultVideoPreviewScale()
	{
		return _defaultVideoPreviewScale;
	}
	
	private LayoutScale _defaultVideoScale;
	
	/**
	 * Gets the desired default video scale.
	 */
	public LayoutScale getDefaultVideoScale()
	{
		return _defaultVideoScale;
	}
	
	private VideoSource _defaultVideoSource;
	
	/**
	 * Gets the desired default video source.
	 */
	public VideoSource getDefaultVideoSource()
	{
		return _defaultVideoSource;
	}
	
	/**
	 * Gets the front video device number.
	 */
	public int getFrontVideoDeviceNumber()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider == null)
		{
			return 0;
		}
		else
		{
			return captureProvider.getFrontDeviceNumber();
		}
	}
	
	/**
	 * Gets the current muted video frame.
	 */
	public VideoBuffer getMutedVideoFrame()
	{
		// Returns null with no provider; setMutedVideoFrame is a no-op in that case, so a frame
		// set before a provider exists is not kept anywhere.
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			return captureProvider.getMutedFrame();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Gets the rear video device number.
	 */
	public int getRearVideoDeviceNumber()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider == null)
		{
			return 0;
		}
		else
		{
			return captureProvider.getRearDeviceNumber();
		}
	}
	
	/**
	 * Gets the local video capture provider.
	 */
	public VideoCaptureProvider getVideoCaptureProvider()
	{
		return __videoCaptureProvider;
	}
	/**
	 * Backing field for the video provider; change it through setVideoCaptureProvider so the
	 * device-number forwarding is detached from the old provider and attached to the new one.
	 */
	private VideoCaptureProvider __videoCaptureProvider;
	
	/**
	 * Gets a list of local video device names.
	 */
	public String[] getVideoDeviceNames()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider == null)
		{
			return new String[0];
		}
		else
		{
			return captureProvider.getDeviceNames();
		}
	}
	
	/**
	 * Gets the local video device number.
	 */
	public int getVideoDeviceNumber()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider == null)
		{
			return 0;
		}
		else
		{
			return captureProvider.getDeviceNumber();
		}
	}
	
	/**
	 * Gets a value indicating whether local video capture is paused.
	 */
	public boolean getVideoIsPaused()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		return captureProvider != null && !captureProvider.getIsRunning();
	}
	
	/**
	 * Gets a value indicating whether local video preview is muted.
	 */
	public boolean getVideoPreviewIsMuted()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		// Unlike pause, the preview mute state is read straight from the provider, and it is false
		// when there is no provider.
		return captureProvider != null && captureProvider.getIsPreviewMuted();
	}
	
	/**
	 * Gate checked by start and stop; initialize sets it and nothing clears it, so after stop the
	 * stream can still be started.
	 */
	private boolean _initialized = false;
	
	/**
	 * Initializes the local media stream. 
	 */
	public void initialize()
	{
		initialize(null);
	}
	
	/**
	 * Initializes the local media stream and invokes the callback, if any.
	 */
	public void initialize(SingleAction<LocalMediaStream> callback)
	{
		// Initialization only sets the flag; the callback runs synchronously on the caller's
		// thread before this returns, and its exceptions are not caught.
		_initialized = true;
		if (callback != null)
		{
			callback.invoke(this);
		}
	}
	
	/**
	 * Initializes a new instance of the LocalMediaStream class.
	 */
	public LocalMediaStream()
	{
		// The three forwarding actions are built once here and kept in fields, so detaching can
		// pass the very instance that was attached.
		super();
		
		// Forward capture provider events; handler exceptions are ignored.
		_raiseOnAudioLevelEvent = new SingleAction<AudioCaptureLevelArgs>()
		{
			@Override
			public void invoke(AudioCaptureLevelArgs e)
			{
				try
				{
					// Exceptions thrown by subscribers are swallowed here and do not propagate
					// back into the provider that raised the event.
					raiseOnAudioLevel(e);
				}
				catch (Exception ex) { }
			}
		};
		_raiseOnAudioDeviceNumberChangedEvent = new SingleAction<AudioDeviceNumberChangedArgs>()
		{
			@Override
			public void invoke(AudioDeviceNumberChangedArgs e)
			{
				try
				{
					raiseOnAudioDeviceNumberChanged(e);
				}
				catch (Exception ex) { }
			}
		};
		_raiseOnVideoDeviceNumberChangedEvent = new SingleAction<VideoDeviceNumberChangedArgs>()
		{
			@Override
			public void invoke(VideoDeviceNumberChangedArgs e)
			{
				try
				{
					raiseOnVideoDeviceNumberChanged(e);
				}
				catch (Exception ex) { }
			}
		};
	}
	
	/**
	 * Each event is a single combined delegate field; null means there are no subscribers.
	 */
	private SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;
	
	/**
	 * On audio device number changed.
	 */
	public SingleAction<AudioDeviceNumberChangedArgs> addOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		// Combines the new handler into the existing chain and returns it unchanged, so callers
		// can keep the reference and pass it to the matching remove method later.
		_onAudioDeviceNumberChanged = (SingleAction) Delegate.combine(_onAudioDeviceNumberChanged, value);
		return value;
	}
	private SingleAction<AudioCaptureLevelArgs> _onAudioLevel;
	
	/**
	 * On audio level.
	 */
	public SingleAction<AudioCaptureLevelArgs> addOnAudioLevel(SingleAction<AudioCaptureLevelArgs> value)
	{
		_onAudioLevel = (SingleAction) Delegate.combine(_onAudioLevel, value);
		return value;
	}
	/**
	 * Paused and resumed events carry this stream as their argument and fire only from the pause
	 * and resume methods, or the toggles, when the provider call succeeded.
	 */
	private SingleAction<LocalMediaStream> _onAudioPaused;
	
	/**
	 * On audio paused.
	 */
	public SingleAction<LocalMediaStream> addOnAudioPaused(SingleAction<LocalMediaStream> value)
	{
		_onAudioPaused = (SingleAction) Delegate.combine(_onAudioPaused, value);
		return value;
	}
	private SingleAction<LocalMediaStream> _onAudioResumed;
	
	/**
	 * On audio resumed.
	 */
	public SingleAction<LocalMediaStream> addOnAudioResumed(SingleAction<LocalMediaStream> value)
	{
		_onAudioResumed = (SingleAction) Delegate.combine(_onAudioResumed, value);
		return value;
	}
	private SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;
	
	/**
	 * On video device number changed.
	 */
	public SingleAction<VideoDeviceNumberChangedArgs> addOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onVideoDeviceNumberChanged = (SingleAction) Delegate.combine(_onVideoDeviceNumberChanged, value);
		return value;
	}
	private SingleAction<LocalMediaStream> _onVideoPaused;
	
	/**
	 * On video paused.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPaused(SingleAction<LocalMediaStream> value)
	{
		_onVideoPaused = (SingleAction) Delegate.combine(_onVideoPaused, value);
		return value;
	}
	/**
	 * Preview mute events fire only when the provider's mutePreview or unmutePreview returns true.
	 */
	private SingleAction<LocalMediaStream> _onVideoPreviewMuted;
	
	/**
	 * On video preview muted.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewMuted(SingleAction<LocalMediaStream> value)
	{
		_onVideoPreviewMuted = (SingleAction) Delegate.combine(_onVideoPreviewMuted, value);
		return value;
	}
	private SingleAction<LocalMediaStream> _onVideoPreviewUnmuted;
	
	/**
	 * On video preview unmuted.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value)
	{
		_onVideoPreviewUnmuted = (SingleAction) Delegate.combine(_onVideoPreviewUnmuted, value);
		return value;
	}
	private SingleAction<LocalMediaStream> _onVideoResumed;
	
	/**
	 * On video resumed.
	 */
	public SingleAction<LocalMediaStream> addOnVideoResumed(SingleAction<LocalMediaStream> value)
	{
		_onVideoResumed = (SingleAction) Delegate.combine(_onVideoResumed, value);
		return value;
	}
	
	private void attachAudioEvents(AudioCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			// Removing before adding keeps a repeated attach of the same provider from registering
			// the forwarder twice, provided removal matches by instance.
			captureProvider.removeOnLevel(_raiseOnAudioLevelEvent);
			captureProvider.addOnLevel(_raiseOnAudioLevelEvent);
			
			captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
			captureProvider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}
	
	private void attachVideoEvents(VideoCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			// Video forwards only device-number changes; no level event is wired for video.
			captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
			captureProvider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}
	
	/**
	 * Forwarders created in the constructor; their identity must stay fixed for the detach methods
	 * to find them.
	 */
	private SingleAction<AudioCaptureLevelArgs> _raiseOnAudioLevelEvent;
	private SingleAction<AudioDeviceNumberChangedArgs> _raiseOnAudioDeviceNumberChangedEvent;
	private SingleAction<VideoDeviceNumberChangedArgs> _raiseOnVideoDeviceNumberChangedEvent;
	
	private void detachAudioEvents(AudioCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			// Called with the outgoing provider before the field is replaced, so that provider no
			// longer feeds this stream's events.
			captureProvider.removeOnLevel(_raiseOnAudioLevelEvent);
			captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}
	
	private void detachVideoEvents(VideoCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}
	
	/**
	 * Mute video preview.
	 */
	public boolean muteVideoPreview()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			// The event fires and true is returned only when the provider reports that the mute
			// took effect; with no provider, or a false result, nothing fires.
			if (captureProvider.mutePreview())
			{
				SingleAction<LocalMediaStream> onVideoPreviewMuted = _onVideoPreviewMuted;
				if (onVideoPreviewMuted != null)
				{
					onVideoPreviewMuted.invoke(this);
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Pauses audio capture.
	 */
	public boolean pauseAudio()
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		
		// Skipped when already paused, so a second pause returns false without calling
		// stopInternal or raising the event again.
		if (captureProvider != null && !this.getAudioIsPaused())
		{
			boolean success = false;
			
			try
			{
				// Only capture is stopped; the provider field stays set, so resumeAudio can later
				// call startInternal on it.
				success = captureProvider.stopInternal();
			}
			catch (Exception ex)
			{
				// A throwing provider is logged and treated as a failed pause, so the method
				// returns false and no event fires.
				Log.error("Could not pause audio.", ex);
			}
			
			if (success)
			{
				SingleAction<LocalMediaStream> onAudioPaused = _onAudioPaused;
				if (onAudioPaused != null)
				{
					onAudioPaused.invoke(this);
				}
			}
			
			return success;
		}
		
		return false;
	}
	
	/**
	 * Pauses video capture.
	 */
	public boolean pauseVideo()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		
		// Same rules as pauseAudio, applied to the video provider.
		if (captureProvider != null && !this.getVideoIsPaused())
		{
			boolean success = false;
			
			try
			{
				success = captureProvider.stopInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not pause video.", ex);
			}
			
			if (success)
			{
				SingleAction<LocalMediaStream> onVideoPaused = _onVideoPaused;
				if (onVideoPaused != null)
				{
					onVideoPaused.invoke(this);
				}
			}
			
			return success;
		}
		
		return false;
	}
	
	private void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs e)
	{
		// The field is copied to a local before the null check, so a remove that runs between the
		// check and the call cannot leave null to invoke.
		SingleAction<AudioDeviceNumberChangedArgs> onAudioDeviceNumberChanged = _onAudioDeviceNumberChanged;
		if (onAudioDeviceNumberChanged != null)
		{
			onAudioDeviceNumberChanged.invoke(e);
		}
	}
	
	private void raiseOnAudioLevel(AudioCaptureLevelArgs e)
	{
		SingleAction<AudioCaptureLevelArgs> onAudioLevel = _onAudioLevel;
		if (onAudioLevel != null)
		{
			onAudioLevel.invoke(e);
		}
	}
	
	private void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs e)
	{
		SingleAction<VideoDeviceNumberChangedArgs> onVideoDeviceNumberChanged = _onVideoDeviceNumberChanged;
		if (onVideoDeviceNumberChanged != null)
		{
			onVideoDeviceNumberChanged.invoke(e);
		}
	}
	
	private void raiseStartFailure(LocalStartArgs args, Exception exception)
	{
		// Does nothing when the caller gave no failure callback; otherwise it echoes the requested
		// audio and video settings back, together with this stream and the wrapped exception.
		SingleAction<LocalStartFailureArgs> onFailure = args.getOnFailure();
		if (onFailure != null)
		{
			LocalStartFailureArgs result = new LocalStartFailureArgs();
			result.setAudio(args.getAudio());
			result.setAudioDeviceNumber(args.getAudioDeviceNumber());
			result.setVideo(args.getVideo());
			result.setVideoDeviceNumber(args.getVideoDeviceNumber());
			result.setVideoWidth(args.getVideoWidth());
			result.setVideoHeight(args.getVideoHeight());
			result.setVideoFrameRate(args.getVideoFrameRate());
			result.setLocalStream(this);
			result.setException(exception);
			onFailure.invoke(result);
		}
	}
	
	private void raiseStartSuccess(LocalStartArgs args)
	{
		SingleAction<LocalStartSuccessArgs> onSuccess = args.getOnSuccess();
		if (onSuccess != null)
		{
			// The result mirrors the request settings rather than values read back from the
			// providers, so it reports what was asked for.
			LocalStartSuccessArgs result = new LocalStartSuccessArgs();
			result.setAudio(args.getAudio());
			result.setAudioDeviceNumber(args.getAudioDeviceNumber());
			result.setVideo(args.getVideo());
			result.setVideoDeviceNumber(args.getVideoDeviceNumber());
			result.setVideoWidth(args.getVideoWidth());
			result.setVideoHeight(args.getVideoHeight());
			result.setVideoFrameRate(args.getVideoFrameRate());
			result.setLocalStream(this);
			// The start succeeded; an exception from the caller's callback does not fail it.
			try
			{
				onSuccess.invoke(result);
			}
			catch (Exception ex)
			{
				Log.error("Local start success callback threw an exception.", ex);
			}
		}
	}
	
	public void removeOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		// Removal goes through Delegate.remove with the same instance that was added, which is why
		// the add methods return their argument.
		_onAudioDeviceNumberChanged = (SingleAction) Delegate.remove(_onAudioDeviceNumberChanged, value);
	}
	
	public void removeOnAudioLevel(SingleAction<AudioCaptureLevelArgs> value)
	{
		_onAudioLevel = (SingleAction) Delegate.remove(_onAudioLevel, value);
	}
	
	public void removeOnAudioPaused(SingleAction<LocalMediaStream> value)
	{
		_onAudioPaused = (SingleAction) Delegate.remove(_onAudioPaused, value);
	}
	
	public void removeOnAudioResumed(SingleAction<LocalMediaStream> value)
	{
		_onAudioResumed = (SingleAction) Delegate.remove(_onAudioResumed, value);
	}
	
	public void removeOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onVideoDeviceNumberChanged = (SingleAction) Delegate.remove(_onVideoDeviceNumberChanged, value);
	}
	
	public void removeOnVideoPaused(SingleAction<LocalMediaStream> value)
	{
		_onVideoPaused = (SingleAction) Delegate.remove(_onVideoPaused, value);
	}
	
	public void removeOnVideoPreviewMuted(SingleAction<LocalMediaStream> value)
	{
		_onVideoPreviewMuted = (SingleAction) Delegate.remove(_onVideoPreviewMuted, value);
	}
	
	public void removeOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value)
	{
		_onVideoPreviewUnmuted = (SingleAction) Delegate.remove(_onVideoPreviewUnmuted, value);
	}
	
	public void removeOnVideoResumed(SingleAction<LocalMediaStream> value)
	{
		_onVideoResumed = (SingleAction) Delegate.remove(_onVideoResumed, value);
	}
	
	/**
	 * Resumes audio capture.
	 */
	public boolean resumeAudio()
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		
		// Only acts when getAudioIsPaused is true; a running provider or no provider returns
		// false.
		if (captureProvider != null && this.getAudioIsPaused())
		{
			boolean success = false;
			
			try
			{
				// Whether startInternal returns false or throws, the stream stays paused and the
				// resumed event is skipped.
				success = captureProvider.startInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not resume audio.", ex);
			}
			
			if (success)
			{
				SingleAction<LocalMediaStream> onAudioResumed = _onAudioResumed;
				if (onAudioResumed != null)
				{
					onAudioResumed.invoke(this);
				}
			}
			
			return success;
		}
		
		return false;
	}
	
	/**
	 * Resumes video capture.
	 */
	public boolean resumeVideo()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		
		// Mirrors resumeAudio for the video provider.
		if (captureProvider != null && this.getVideoIsPaused())
		{
			boolean success = false;
			
			try
			{
				success = captureProvider.startInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not resume video.", ex);
			}
			
			if (success)
			{
				SingleAction<LocalMediaStream> onVideoResumed = _onVideoResumed;
				if (onVideoResumed != null)
				{
					onVideoResumed.invoke(this);
				}
			}
			
			return success;
		}
		
		return false;
	}
	
	public void setAudioCaptureProvider(AudioCaptureProvider value)
	{
		// Order matters: detach from the old provider, swap the field, then attach to the new one;
		// with null on either side the matching step does nothing.
		this.detachAudioEvents(__audioCaptureProvider);
		__audioCaptureProvider = value;
		this.attachAudioEvents(__audioCaptureProvider);
	}
	
	/**
	 * Sets the local audio device number.
	 */
	public void setAudioDeviceNumber(int audioDeviceNumber)
	{
		AudioCaptureProvider captureProvider = this.getAudioCaptureProvider();
		if (captureProvider != null)
		{
			// The switch is delegated to the provider; any device-number-changed event it raises
			// reaches subscribers through the forwarder attached in setAudioCaptureProvider.
			captureProvider.switchToDeviceNumber(audioDeviceNumber);
		}
	}
	
	/**
	 * Sets a callback which is fired when a new remote audio track has been received
	 * and used to create a new audio render provider.
	 */
	public void setCreateAudioRenderProvider(SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> value)
	{
		_createAudioRenderProvider = value;
	}
	
	/**
	 * Sets a callback which is fired when a new remote video track has been received
	 * and used to create a new video render provider.
	 */
	public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value)
	{
		_createVideoRenderProvider = value;
	}
	
	/**
	 * Sets the desired default video preview scale.
	 */
	public void setDefaultVideoPreviewScale(LayoutScale value)
	{
		_defaultVideoPreviewScale = value;
	}
	
	/**
	 * Sets the desired default video scale.
	 */
	public void setDefaultVideoScale(LayoutScale value)
	{
		_defaultVideoScale = value;
	}
	
	/**
	 * Sets the desired default video source.
	 */
	public void setDefaultVideoSource(VideoSource value)
	{
		_defaultVideoSource = value;
	}
	
	/**
	 * Sets the current muted video frame.
	 */
	public void setMutedVideoFrame(VideoBuffer value)
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			captureProvider.setMutedFrame(value);
		}
	}
	
	public void setVideoCaptureProvider(VideoCaptureProvider value)
	{
		// Same detach, swap and attach order as setAudioCaptureProvider.
		this.detachVideoEvents(__videoCaptureProvider);
		__videoCaptureProvider = value;
		this.attachVideoEvents(__videoCaptureProvider);
	}
	
	/**
	 * Sets the local video device number.
	 */
	public void setVideoDeviceNumber(int videoDeviceNumber)
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			captureProvider.switchToDeviceNumber(videoDeviceNumber);
		}
	}
	
	/**
	 * Sets the local video parameters.
	 */
	public void setVideoParameters(int videoWidth, int videoHeight)
	{
		// The two-argument form passes zero as the frame rate; how zero is treated is left to the
		// provider.
		setVideoParameters(videoWidth, videoHeight, 0);
	}
	
	/**
	 * Sets the local video parameters.
	 */
	public void setVideoParameters(int videoWidth, int videoHeight, int videoFrameRate)
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			// Ignored when no provider is set; the values are not stored here, so they are not
			// applied to a provider set later.
			captureProvider.switchParameters(videoWidth, videoHeight, videoFrameRate);
		}
	}
	
	/**
	 * Attempts to start the local media stream.
	 */
	public void start(LocalStartArgs args) throws Exception
	{
		// Missing initialization throws rather than reporting through onFailure, so callers must
		// handle both paths.
		if (!_initialized)
		{
			throw new Exception("Local media stream must be initialized using Initialize before calling Start.");
		}
		
		// Audio takes precedence: when both are requested, audio starts first and
		// startAudioSuccess chains into video. Video alone goes straight to startVideo, and with
		// neither requested success is reported at once without touching any provider.
		if (args.getAudio())
		{
			this.startAudio(args);
		}
		else if (args.getVideo())
		{
			this.startVideo(args);
		}
		else
		{
			this.raiseStartSuccess(args);
		}
	}
	
	private void startAudio(LocalStartArgs args) throws Exception
	{
		try
        {
            // The audio initialize args also carry the video request, so the audio provider sees
            // the full request.
            AudioCaptureInitializeArgs captureArgs = new AudioCaptureInitializeArgs();
            captureArgs.setLocalStream(this);
            captureArgs.setVideo(args.getVideo());
            captureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
            captureArgs.setVideoWidth(args.getVideoWidth());
            captureArgs.setVideoHeight(args.getVideoHeight());
            captureArgs.setVideoFrameRate(args.getVideoFrameRate());
			captureArgs.setDeviceNumber(args.getAudioDeviceNumber());
			// Clock rate and channel count come from AudioCodec's capture settings, not from the
			// start args.
			captureArgs.setClockRate(AudioCodec.getCaptureClockRate());
			captureArgs.setChannels(AudioCodec.getCaptureChannels());
            
            // The provider is not null-checked; if none is set, this call throws inside the try
            // and the error is reported through startAudioFailure.
            this.getAudioCaptureProvider().initializeInternal(captureArgs);
            
			// The track is added before capture starts; on any later failure, stop ends the stream
			// along with this track.
			super.addAudioTrack(MediaStreamTrack.fromAudioCapture(this.getAudioCaptureProvider(), true));
			
			// A false result from startInternal is turned into an exception, so both kinds of
			// failure reach the caller the same way.
			if (this.getAudioCaptureProvider().startInternal())
			{
				startAudioSuccess(args);
			}
			else
			{
				startAudioFailure(args, new Exception("Audio device is unavailable."));
			}
        }
        catch (Exception ex)
        {
			startAudioFailure(args, ex);
		}
	}
	
	private void startAudioFailure(LocalStartArgs args, Exception ex) throws Exception
	{
		try
		{
			// Any failure tears down the whole stream, and errors during that cleanup are dropped
			// so the original cause is the one reported.
			this.stop();
		}
		catch (Exception stopException) { }

		// The original exception becomes the cause and its message is appended; a false start, for
		// example, gives "Could not access audio device. Audio device is unavailable."
		this.raiseStartFailure(args, new Exception(StringExtensions.format("Could not access audio device. {0}", ex.getMessage()), ex));
	}
	
	private void startAudioSuccess(LocalStartArgs args) throws Exception
	{
		// If video is also desired, start video next.
		if (args.getVideo())
		{
			// Video starts only after audio is running, so a video failure also stops the audio
			// just started, through stop in startVideoFailure.
			this.startVideo(args);
		}
		else
		{
			this.raiseStartSuccess(args);
		}
	}
	
	private void startVideo(LocalStartArgs args) throws Exception
	{
		try
		{
			// Initialize the video capture provider using the current parameters.
			VideoCaptureInitializeArgs captureArgs = new VideoCaptureInitializeArgs();
			captureArgs.setLocalStream(this);
			captureArgs.setAudio(args.getAudio());
			captureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			captureArgs.setDeviceNumber(args.getVideoDeviceNumber());
			captureArgs.setWidth(args.getVideoWidth());
			captureArgs.setHeight(args.getVideoHeight());
			captureArgs.setFrameRate(args.getVideoFrameRate());
			// The video clock rate comes from VideoCodec; width, height and frame rate pass
			// through from the args unchanged.
			captureArgs.setClockRate(VideoCodec.getCaptureClockRate());
			// As with audio, a missing video provider throws here and the error is reported
			// through startVideoFailure.
			this.getVideoCaptureProvider().initializeInternal(captureArgs);
            
			super.addVideoTrack(MediaStreamTrack.fromVideoCapture(this.getVideoCaptureProvider(), true));
			
			if (this.getVideoCaptureProvider().startInternal())
			{
				startVideoSuccess(args);
			}
			else
			{
				startVideoFailure(args, new Exception("Video device is unavailable."));
			}
        }
        catch (Exception ex)
        {
			startVideoFailure(args, ex);
		}
	}
	
	private void startVideoFailure(LocalStartArgs args, Exception ex) throws Exception
	{
		try
		{
			this.stop();
		}
		catch (Exception stopException) { }
		
		// Same wrapping as the audio path, with a video prefix on the message.
		this.raiseStartFailure(args, new Exception(StringExtensions.format("Could not access video device. {0}", ex.getMessage()), ex));
	}
	
	private void startVideoSuccess(LocalStartArgs args)
	{
		this.raiseStartSuccess(args);
	}
	
	/**
	 * Stops the local media stream.
	 */
	public void stop() throws Exception
	{
		// Stopping before initialize throws; the start failure paths swallow this, but direct
		// callers see it.
		if (!_initialized)
		{
			throw new Exception("Local media stream must be initialized using Initialize before calling Stop.");
		}
		
		// The base stream is ended first, then both providers are detached and cleared and the
		// render factories dropped; the default scales and source are kept.
		super.end();
		
		this.setAudioCaptureProvider(null);
		this.setVideoCaptureProvider(null);
		this.setCreateAudioRenderProvider(null);
		this.setCreateVideoRenderProvider(null);
	}
	
	/**
	 * Toggles audio pause/resume.
	 */
	public boolean toggleAudioPause()
	{
		// Reads the current state and delegates, returning the result of resume or pause; with no
		// provider the state reads as not paused, so pauseAudio runs and returns false.
		if (this.getAudioIsPaused())
		{
			return this.resumeAudio();
		}
		else
		{
			return this.pauseAudio();
		}
	}
	
	/**
	 * Toggles video pause/resume.
	 */
	public boolean toggleVideoPause()
	{
		if (this.getVideoIsPaused())
		{
			return this.resumeVideo();
		}
		else
		{
			return this.pauseVideo();
		}
	}
	
	/**
	 * Toggles video preview mute/unmute.
	 */
	public boolean toggleVideoPreviewMute()
	{
		// Same pattern for preview mute: with no provider the state reads as not muted, so
		// muteVideoPreview runs and returns false.
		if (this.getVideoPreviewIsMuted())
		{
			return this.unmuteVideoPreview();
		}
		else
		{
			return this.muteVideoPreview();
		}
	}
	
	/**
	 * Unmute video preview.
	 */
	public boolean unmuteVideoPreview()
	{
		VideoCaptureProvider captureProvider = this.getVideoCaptureProvider();
		if (captureProvider != null)
		{
			// Mirrors muteVideoPreview: the unmuted event fires and true is returned only when the
			// provider reports the change.
			if (captureProvider.unmutePreview())
			{
				SingleAction<LocalMediaStream> onVideoPreviewUnmuted = _onVideoPreviewUnmuted;
				if (onVideoPreviewUnmuted != null)
				{
					onVideoPreviewUnmuted.invoke(this);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the front video device.
	 */
	public void useFrontVideoDevice()
	{
		// Switches to whatever number the provider reports as front; with no provider that number
		// is 0, and setVideoDeviceNumber then does nothing.
		this.setVideoDeviceNumber(this.getFrontVideoDeviceNumber());
	}
	
	/**
	 * Uses the next audio device.
	 */
	public void useNextAudioDevice()
	{
		// Cycles through devices with wrap-around: with 3 devices and current number 2, the next
		// is 3, which is not below 3, so it wraps to 0; from 0 it goes to 1. With no provider the
		// count is 0, 0+1 wraps to 0, and the set call is a no-op.
		int audioDeviceCount = ArrayExtensions.getLength(this.getAudioDeviceNames());
		int newAudioDeviceNumber = this.getAudioDeviceNumber() + 1;
		if (newAudioDeviceNumber >= audioDeviceCount)
		{
			newAudioDeviceNumber = 0;
		}
		this.setAudioDeviceNumber(newAudioDeviceNumber);
	}
	
	/**
	 * Uses the next video device.
	 */
	public void useNextVideoDevice()
	{
		// Same wrap-around as useNextAudioDevice, using the video device list and number.
		int videoDeviceCount = ArrayExtensions.getLength(this.getVideoDeviceNames());
		int newVideoDeviceNumber = this.getVideoDeviceNumber() + 1;
		if (newVideoDeviceNumber >= videoDeviceCount)
		{
			newVideoDeviceNumber = 0;
		}
		this.setVideoDeviceNumber(newVideoDeviceNumber);
	}
	
	/**
	 * Uses the rear video device.
	 */
	public void useRearVideoDevice()
	{
		// Switches to the provider's rear device number, which falls back to 0 with no provider,
		// where the set call does nothing.
		this.setVideoDeviceNumber(this.getRearVideoDeviceNumber());
	}
}
