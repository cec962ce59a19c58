package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;

import fm.SingleFunction;

/**
 * Factory methods for platform-specific capture and render providers.
 */
public class DefaultProviders
{
    /**
     * Evaluated once when the class loads. forceMobile and forceDesktop override it for the whole
     * process, and nothing synchronizes the writes.
     */
    private static boolean _isMobile = Platform.isAndroid();
    /**
     * Indicates whether video capture and render providers should be created for mobile (portrait) video. The default value is true on Android.
     * @return True if mobile.
     */
    public static boolean isMobile()
    {
        return _isMobile;
    }
    
    /**
     * Forces default providers to use mobile (portrait) video capture and rendering.
     */
    public static void forceMobile()
    {
        _isMobile = true;
    }

    /**
     * Forces default providers to use desktop (landscape) video capture and rendering.
     */
    public static void forceDesktop()
    {
        _isMobile = false;
    }

    /**
     * Initializes the default providers with an Android activity. This is neither necessary nor recommended.
     * Android-only.
     * @param activity The Android activity.
     */
    @Deprecated
	public static void setAndroidActivity(Activity activity)
    {
        DefaultAndroidProviders.setAndroidActivity(activity);
    }

    /**
     * Initializes the default providers with an Android context.
     * Android-only.
     * @param context The Android context.
     */
    public static void setAndroidContext(Context context)
    {
        DefaultAndroidProviders.setAndroidContext(context);
    }

    /**
     * Gets the Android context.
     * Android-only.
     * @return The Android context.
     */
    public static Context getAndroidContext()
    {
        return DefaultAndroidProviders.getAndroidContext();
    }

    /**
     * Creates a default audio capture provider.
     * @return An audio capture provider.
     */
    public static AudioCaptureProvider getAudioCaptureProvider()
    {
        // Outside Android, each call returns a new SoundAudioCaptureProvider.
        if (Platform.isAndroid())
        {
            return DefaultAndroidProviders.getAudioCaptureProvider();
        }
        else
        {
            return new SoundAudioCaptureProvider();
        }
    }

    /**
     * Creates a default video capture provider.
     * @param previewScale Preview scale mode.
     * @return A video capture provider.
     */
    public static VideoCaptureProvider getVideoCaptureProvider(LayoutScale previewScale)
    {
        if (Platform.isAndroid())
        {        
            return DefaultAndroidProviders.getVideoCaptureProvider(previewScale);
        }
        else
        {
            // There is no default video capture outside Android, so callers must handle null.
            return null;
        }
    }

    /**
     * The platform is checked inside invoke each time a provider is created, not when this
     * function is obtained.
     */
    public static SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider()
    {
    	return new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>()
    	{
    		public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e)
    		{
    	        if (Platform.isAndroid())
    	        {
    	            return DefaultAndroidProviders.getAudioRenderProvider();
    	        }
    	        else
    	        {
    	            return new SoundAudioRenderProvider();
    	        }
    		}
    	};
    }

    /**
     * The given scale is captured and applied to every provider the returned function creates.
     */
    public static SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider(final LayoutScale scale)
    {
    	return new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
    	{
    		public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e)
    		{
    	        if (Platform.isAndroid())
    	        {
    	            return DefaultAndroidProviders.getVideoRenderProvider(scale);
    	        }
    	        else
    	        {
    	            return new PanelVideoRenderProvider(scale);
    	        }
    		}
    	};
    }
}
