/*
 * Renders video into a single ImageView created in the constructor and returned by getControl.
 * render converts each frame to an ARGB bitmap on the calling thread. show then posts the image
 * change to the main looper, because Android views may only be changed on the UI thread. destroy
 * clears the image the same way.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Shows each frame in an ImageView (getControl), set on the UI thread and fitted by the scale.
 */
public class AndroidVideoRenderProvider extends VideoRenderProvider
{
    private final ImageView _view;
    private final Handler _ui = new Handler(Looper.getMainLooper());

    public AndroidVideoRenderProvider(Context context, LayoutScale scale)
    {
        _view = new ImageView(context);
        // Cover crops the frame to fill the view, Stretch fills the view without keeping the
        // aspect ratio, and any other scale fits the whole frame inside the view.
        _view.setScaleType(scale == LayoutScale.Cover ? ImageView.ScaleType.CENTER_CROP : (scale == LayoutScale.Stretch ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER));
    }

    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs)
    {
    }

    @Override
    public void render(VideoBuffer videoBuffer)
    {
        show(Bitmap.createBitmap(videoBuffer.toArgb(), videoBuffer.getWidth(), videoBuffer.getHeight(), Bitmap.Config.ARGB_8888));
    }

    @Override
    public void destroy()
    {
        show(null);
    }

    @Override
    public Object getControl()
    {
        return _view;
    }

    /**
     * The bitmap is final so the posted runnable can capture it. A null bitmap clears the view.
     */
    private void show(final Bitmap bitmap)
    {
        _ui.post(new Runnable()
        {
            public void run()
            {
                _view.setImageBitmap(bitmap);
            }
        });
    }
}
