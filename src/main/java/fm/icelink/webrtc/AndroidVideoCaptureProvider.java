package fm.icelink.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.view.TextureView;

import fm.Log;
import fm.video.AndroidCapturer;
import fm.video.Buffer;
import fm.video.CaptureEvent;
import fm.video.Scale;

/**
 * Captures the camera with AndroidCapturer (made on the first initialize, which fails without the
 * CAMERA permission) and raises its NV21 frames as I420, turned upright when
 * DefaultProviders.isMobile(). The preview is the capturer's TextureView.
 */
public class AndroidVideoCaptureProvider extends VideoCaptureProvider implements CaptureEvent
{
    private final Context _context;
    private final Scale _previewScale;
    private AndroidCapturer _capturer;

    public AndroidVideoCaptureProvider(Context context, LayoutScale previewScale)
    {
        _context = context;
        // Mapped by constant name, so each LayoutScale name needs a Scale constant of the same
        // name.
        _previewScale = Scale.valueOf(previewScale.name());
    }

    /**
     * Gets the capturer (and through it the open camera), null before the first initialize.
     */
    AndroidCapturer getCapturer()
    {
        return _capturer;
    }

    @Override
    public void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception
    {
        // The capturer and its preview TextureView are made once; later initializes reuse them
        // with new settings.
        if (_capturer == null)
        {
            _capturer = new AndroidCapturer(_context, _previewScale, new TextureView(_context));
            // Mute states set before the capturer existed only changed the base state; this hands
            // them over.
            updateMutes(false);
        }
        // No device number asks for the front camera.
        _capturer.setDesiredDeviceNumber(captureArgs.getDeviceNumber().getHasValue() ? captureArgs.getDeviceNumber().getValue() : -1);
        _capturer.setDesiredWidth(captureArgs.getWidth());
        _capturer.setDesiredHeight(captureArgs.getHeight());
        _capturer.setDesiredFrameRate(captureArgs.getFrameRate());
        // The desired device, size and rate are set before the capturer initializes.
        _capturer.initialize(this);
    }

    @Override
    public void destroy()
    {
        // _capturer is kept, so a later initialize reuses it rather than making a new one.
        _capturer.destroy();
    }

    @Override
    public boolean start()
    {
        return _capturer.start();
    }

    @Override
    public void stop()
    {
        _capturer.stop();
    }

    /**
     * Gets the number of the open camera (the chosen one, which may differ from the one asked for).
     */
    @Override
    public int getDeviceNumber()
    {
        // Before the first initialize, falls back to the base device number.
        return _capturer == null ? super.getDeviceNumber() : _capturer.getDeviceNumber();
    }

    @Override
    public String[] getDeviceNames()
    {
        return _capturer == null ? new String[0] : _capturer.getDeviceNames();
    }

    @Override
    public String getLabel()
    {
        return _capturer == null ? null : _capturer.getLabel();
    }

    @Override
    public int getFrontDeviceNumber()
    {
        // 0 before the first initialize.
        return _capturer == null ? 0 : _capturer.getFrontDeviceNumber();
    }

    @Override
    public int getRearDeviceNumber()
    {
        return _capturer == null ? 0 : _capturer.getRearDeviceNumber();
    }

    @Override
    public Object getPreviewControl()
    {
        return _capturer == null ? null : _capturer.getPreviewControl();
    }

    @Override
    public boolean mute()
    {
        // The base state changes first, then the capturer is synced; the base's change flag is
        // returned unchanged.
        return updateMutes(super.mute());
    }

    @Override
    public boolean unmute()
    {
        return updateMutes(super.unmute());
    }

    @Override
    public boolean mutePreview()
    {
        return updateMutes(super.mutePreview());
    }

    @Override
    public boolean unmutePreview()
    {
        return updateMutes(super.unmutePreview());
    }

    /**
     * Hands the mute and preview mute states to the capturer; returns the given change flag.
     */
    private boolean updateMutes(boolean changed)
    {
        if (_capturer != null)
        {
            _capturer.setIsMuted(getIsMuted());
            _capturer.setIsPreviewMuted(getIsPreviewMuted());
        }
        return changed;
    }

    public void onBufferCaptured(Buffer buffer)
    {
        // Plane 0 carries the whole NV21 image. Rotation is applied only on mobile; elsewhere
        // frames keep their orientation.
        raiseFrame(VideoBuffer.fromNv21(buffer.getPlanes()[0].getData(), buffer.getWidth(), buffer.getHeight(), DefaultProviders.isMobile() ? buffer.getRotate() : 0));
    }

    public void onErrorMessageLogged(String message)
    {
        Log.error(message);
    }

    public void onInfoMessageLogged(String message)
    {
        Log.debug(message);
    }

    public void onCameraParameters(Camera.Parameters parameters)
    {
    }
}
