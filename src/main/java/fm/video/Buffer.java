/*
 * Holds a captured frame's width, height, planes and the clockwise rotation in degrees still
 * needed to turn it upright, as plain settable values with no checks, so they agree only as far as
 * whoever fills the buffer makes them agree.
 */
package fm.video;

/**
 * A captured video frame and the clockwise rotation (degrees) that turns it upright.
 */
public class Buffer
{
    private int _width;
    private int _height;
    private Plane[] _planes;
    private int _rotate;

    public int getWidth()
    {
        return _width;
    }

    public void setWidth(int width)
    {
        _width = width;
    }

    public int getHeight()
    {
        return _height;
    }

    public void setHeight(int height)
    {
        _height = height;
    }

    public Plane[] getPlanes()
    {
        return _planes;
    }

    public void setPlanes(Plane[] planes)
    {
        _planes = planes;
    }

    public int getRotate()
    {
        return _rotate;
    }

    public void setRotate(int rotate)
    {
        _rotate = rotate;
    }
}
