/*
 * Holds a rectangle's position and size as integers. Only the position has setters, so width and
 * height are fixed at construction, and moving a frame in place keeps its size.
 */
package fm.icelink.webrtc;

/**
 * A rectangle in a layout; BaseLayoutManager moves frames in place.
 */
public class LayoutFrame
{
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    public LayoutFrame(int x, int y, int width, int height)
    {
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    public int getX()
    {
        return _x;
    }

    public void setX(int value)
    {
        _x = value;
    }

    public int getY()
    {
        return _y;
    }

    public void setY(int value)
    {
        _y = value;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }
}
