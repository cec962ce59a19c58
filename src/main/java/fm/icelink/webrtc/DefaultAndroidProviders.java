/*
 * Keeps one static Android context and hands out a new provider on each call. The audio providers
 * are built without it, but the video capture and render providers receive it, so until
 * setAndroidContext or setAndroidActivity has run they are given null.
 */
package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;

/**
 * The default providers on Android, made with the context set here.
 */
public class DefaultAndroidProviders
{
    private static Context _context;

    /**
     * An Activity is a Context, so it is stored as the shared context.
     */
    public static void setAndroidActivity(Activity activity)
    {
        setAndroidContext(activity);
    }

    public static void setAndroidContext(Context context)
    {
        _context = context;
    }

    public static Context getAndroidContext()
    {
        return _context;
    }

    public static AudioCaptureProvider getAudioCaptureProvider()
    {
        return new AndroidAudioCaptureProvider();
    }

    public static VideoCaptureProvider getVideoCaptureProvider(LayoutScale previewScale)
    {
        return new AndroidVideoCaptureProvider(_context, previewScale);
    }

    public static AudioRenderProvider getAudioRenderProvider()
    {
        return new AndroidAudioRenderProvider();
    }

    public static VideoRenderProvider getVideoRenderProvider(LayoutScale scale)
    {
        return new AndroidVideoRenderProvider(_context, scale);
    }
}
