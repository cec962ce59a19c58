package fm.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import fm.Log;

/**
 * Shows a camera's preview in a TextureView. The camera turns the image itself
 * (setDisplayOrientation); the rotation given here only tells which way the frame's sides lie
 * when it is scaled into the view.
 */
public class AndroidPreview
{
    private final TextureView _view;
    private final Scale _scale;
    /**
     * Bound to the main looper because visibility and transform changes must happen on the UI
     * thread.
     */
    private final Handler _ui = new Handler(Looper.getMainLooper());
    private Camera _camera;
    private Camera.Size _frameSize;
    private int _rotation;
    /**
     * volatile because setMuted reads it without the lock, and the posted runnable reads it again
     * later.
     */
    private volatile boolean _muted;

    public AndroidPreview(Context context, Scale scale, TextureView view)
    {
        _view = view;
        _scale = scale;
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // The surface can arrive after setCamera. Binding here starts the preview that
                // setCamera could not start yet.
                bind();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                // The view changed size, so the fit scale has to be worked out again.
                updateTransform();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // The camera stays; it is bound again when a new surface is available.
                synchronized (AndroidPreview.this)
                {
                    if (_camera != null)
                    {
                        _camera.stopPreview();
                    }
                }
                // Returning true lets the TextureView release the surface texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
            }
        });
    }

    public Object getControl()
    {
        return _view;
    }

    /**
     * Binds the camera to the view's surface and starts its preview, now or once the surface is
     * available; null stops the preview of the previous camera.
     */
    public synchronized void setCamera(Camera camera)
    {
        // Setting the same camera again keeps its preview running and just binds it again.
        if (_camera != null && _camera != camera)
        {
            _camera.stopPreview();
        }
        _camera = camera;
        if (camera != null)
        {
            // The frame size is read only here. A later change to the preview size needs another
            // setCamera.
            _frameSize = camera.getParameters().getPreviewSize();
            bind();
        }
    }

    /**
     * Cheap when nothing changes (called for every frame); the view is shown or hidden on the UI
     * thread.
     */
    public void setMuted(boolean muted)
    {
        // Compared outside the lock. Racing calls may post twice, but each runnable reads the
        // latest _muted.
        if (muted != _muted)
        {
            _muted = muted;
            _ui.post(new Runnable()
            {
                public void run()
                {
                    // Reads the field, not the argument, so a post that lands late still shows the
                    // current state.
                    _view.setVisibility(_muted ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }
    }

    public synchronized void setCameraRotation(int degrees)
    {
        _rotation = degrees;
        // Posted because this may run off the UI thread.
        postTransform();
    }

    private synchronized void bind()
    {
        // Null until the view's surface exists; onSurfaceTextureAvailable then calls bind again.
        SurfaceTexture surface = _view.getSurfaceTexture();
        if (_camera != null && surface != null)
        {
            try
            {
                _camera.setPreviewTexture(surface);
                _camera.startPreview();
            }
            catch (Exception ex)
            {
                // A failed start is logged, not thrown, and the transform is still posted.
                Log.error("Could not start the camera preview.", ex);
            }
            postTransform();
        }
    }

    private void postTransform()
    {
        _ui.post(new Runnable()
        {
            public void run()
            {
                updateTransform();
            }
        });
    }

    /**
     * The view stretches the frame over itself; this scales it back to keep the frame's aspect
     * (Contain fits it inside, Cover fills and crops).
     */
    private synchronized void updateTransform()
    {
        int width = _view.getWidth();
        int height = _view.getHeight();
        Matrix matrix = new Matrix();
        if (_frameSize != null && width > 0 && height > 0 && _scale != Scale.Stretch)
        {
            // At 90 or 270 degrees the frame's sides swap. Negative angles work too, since -90 %
            // 180 is -90.
            boolean turned = _rotation % 180 != 0;
            float frameWidth = turned ? _frameSize.height : _frameSize.width;
            float frameHeight = turned ? _frameSize.width : _frameSize.height;
            // Example: a 1080x1920 view and a 640x480 frame at 90 degrees, which lies as 480x640.
            // Contain takes min(2.25, 3) = 2.25; Cover takes max = 3.
            float scale = _scale == Scale.Cover
                ? Math.max(width / frameWidth, height / frameHeight)
                : Math.min(width / frameWidth, height / frameHeight);
            // The view already stretches the frame to its own size, so each axis is scaled by
            // frame side * scale / view side, about the centre. Contain example: x = 480*2.25/1080
            // = 1, y = 640*2.25/1920 = 0.75.
            matrix.setScale(frameWidth * scale / width, frameHeight * scale / height, width / 2f, height / 2f);
        }
        // An identity matrix (Stretch, or no frame size yet) leaves the frame stretched over the
        // view.
        _view.setTransform(matrix);
    }
}
