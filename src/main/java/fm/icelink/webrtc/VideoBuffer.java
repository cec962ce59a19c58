package fm.icelink.webrtc;

/**
 * A video frame in I420: a Y plane of width x height, then U and V planes of half the width and
 * height, rounded up. A 0x0 buffer with one plane carries an encoded frame (bypass mode).
 * The colour conversions live here, in one place.
 */
public class VideoBuffer
{
    private int _width;
    private int _height;
    private VideoPlane[] _planes;
    private long _presentationTimestamp;
    private VideoBuffer[] _previousBuffers;

    public VideoBuffer(int width, int height, VideoPlane... planes)
    {
        _width = width;
        _height = height;
        _planes = planes;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public VideoPlane[] getPlanes()
    {
        return _planes;
    }

    public long getPresentationTimestamp()
    {
        return _presentationTimestamp;
    }

    public void setPresentationTimestamp(long value)
    {
        _presentationTimestamp = value;
    }

    /**
     * Gets earlier frames that a decoder released together with this one, or null.
     */
    public VideoBuffer[] getPreviousBuffers()
    {
        return _previousBuffers;
    }

    public void setPreviousBuffers(VideoBuffer[] value)
    {
        _previousBuffers = value;
    }

    /**
     * Converts an NV21 frame (Y, then interleaved V and U) to I420, rotated clockwise by 0, 90,
     * 180 or 270 degrees; 90 and 270 swap width and height.
     */
    public static VideoBuffer fromNv21(byte[] nv21, int width, int height, int rotation)
    {
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        // Chroma sizes round up: a 5x3 frame has 3x2 chroma planes.
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        int outChromaWidth = (outWidth + 1) / 2, outChromaHeight = (outHeight + 1) / 2;
        byte[] y = new byte[outWidth * outHeight];
        byte[] u = new byte[outChromaWidth * outChromaHeight];
        byte[] v = new byte[u.length];
        for (int oy = 0; oy < outHeight; oy++)
        {
            for (int ox = 0; ox < outWidth; ox++)
            {
                // Walk the output and fetch each pixel from the source, so the rotation needs no
                // second buffer.
                y[oy * outWidth + ox] = nv21[sourceIndex(ox, oy, width, height, rotation)];
            }
        }
        for (int oy = 0; oy < outChromaHeight; oy++)
        {
            for (int ox = 0; ox < outChromaWidth; ox++)
            {
                // The interleaved chroma starts after width * height luma bytes. Each source
                // chroma pixel is two bytes, V then U, rotated on the chroma grid.
                int vu = width * height + 2 * sourceIndex(ox, oy, chromaWidth, chromaHeight, rotation);
                v[oy * outChromaWidth + ox] = nv21[vu];
                u[oy * outChromaWidth + ox] = nv21[vu + 1];
            }
        }
        return new VideoBuffer(outWidth, outHeight, new VideoPlane(y), new VideoPlane(u), new VideoPlane(v));
    }

    /**
     * Index in a width x height source of the pixel that lands at (x, y) after the rotation.
     */
    private static int sourceIndex(int x, int y, int width, int height, int rotation)
    {
        switch (rotation)
        {
            case 90:
                // Clockwise by 90: output row y, column x comes from source row height - 1 - x,
                // column y. In a 4x2 source, output (0,0) is source index 4, the bottom-left
                // pixel.
                return (height - 1 - x) * width + y;
            case 180:
                return (height - 1 - y) * width + (width - 1 - x);
            case 270:
                return x * width + (width - 1 - y);
            default:
                // Any rotation other than 90, 180 or 270 is treated as 0.
                return y * width + x;
        }
    }

    /**
     * Converts the frame to 0xAARRGGBB pixels, row by row (BT.601, video range).
     */
    public int[] toArgb()
    {
        byte[] y = _planes[0].getData(), u = _planes[1].getData(), v = _planes[2].getData();
        int chromaWidth = (_width + 1) / 2;
        int[] argb = new int[_width * _height];
        for (int row = 0; row < _height; row++)
        {
            for (int col = 0; col < _width; col++)
            {
                // Video-range luma 16-235 is scaled by 298/256. Y 235 with neutral chroma gives
                // (65262 + 128) >> 8 = 255, and Y 16 gives 0; the added 128 rounds.
                int c = 298 * ((y[row * _width + col] & 0xff) - 16);
                // One chroma sample covers a 2x2 block of luma pixels.
                int chroma = (row / 2) * chromaWidth + col / 2;
                int d = (u[chroma] & 0xff) - 128, e = (v[chroma] & 0xff) - 128;
                // Each channel is clipped to 0-255 before shifting, so no channel spills into its
                // neighbour.
                argb[row * _width + col] = 0xff000000 | clip((c + 409 * e + 128) >> 8) << 16 | clip((c - 100 * d - 208 * e + 128) >> 8) << 8 | clip((c + 516 * d + 128) >> 8);
            }
        }
        return argb;
    }

    private static int clip(int value)
    {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
