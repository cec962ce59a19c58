/*
 * render converts each incoming frame to an RGB image, stores it in a volatile field and asks the
 * panel to repaint. Swing's paint then draws whatever image is current, so frames replaced before
 * a paint are never shown. destroy clears the image and leaves only the black background.
 */
package fm.icelink.webrtc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows video in a Swing panel (getControl): the latest frame, fitted into the panel by the scale
 * over a black background.
 */
public class PanelVideoRenderProvider extends VideoRenderProvider
{
    private final LayoutScale _scale;
    private volatile BufferedImage _image;
    private final JPanel _panel = new JPanel()
    {
        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The volatile field is read once, so a frame arriving during paint cannot swap the
            // image halfway through.
            BufferedImage image = _image;
            if (image != null)
            {
                double scaleX = (double) getWidth() / image.getWidth(), scaleY = (double) getHeight() / image.getHeight();
                if (_scale != LayoutScale.Stretch)
                {
                    // Contain fits the whole frame (bars), cover fills the panel (cropped).
                    scaleX = scaleY = _scale == LayoutScale.Cover ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
                }
                // Example: a 640 by 480 frame in an 800 by 400 panel gives scales 1.25 and 0.833.
                // Contain uses 0.833, giving 533 by 400 placed at x 133. Cover uses 1.25, giving
                // 800 by 600 placed at y -100, and the panel edges crop it.
                int width = (int) Math.round(image.getWidth() * scaleX), height = (int) Math.round(image.getHeight() * scaleY);
                g.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
            }
        }
    };

    public PanelVideoRenderProvider(LayoutScale scale)
    {
        _scale = scale;
        _panel.setBackground(Color.BLACK);
    }

    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs)
    {
    }

    @Override
    public void render(VideoBuffer videoBuffer)
    {
        BufferedImage image = new BufferedImage(videoBuffer.getWidth(), videoBuffer.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, videoBuffer.getWidth(), videoBuffer.getHeight(), videoBuffer.toArgb(), 0, videoBuffer.getWidth());
        show(image);
    }

    @Override
    public void destroy()
    {
        show(null);
    }

    @Override
    public Object getControl()
    {
        return _panel;
    }

    private void show(BufferedImage image)
    {
        _image = image;
        _panel.repaint();
    }
}
