/*
 * Holds plain layout settings with no checks or derived values. A new preset is FloatLocal,
 * TopLeft and Horizontal with every size and margin 0, so nothing is sized until set. getFacetime
 * returns a filled-in preset, and copyToPreset writes all twenty fields into another instance, so
 * settings can be applied to an existing preset object instead of swapping references.
 */
package fm.icelink.webrtc;

/**
 * Layout settings: mode, alignment, direction, and block, float and inline sizes and margins.
 * Pixel sizes win over percentages (fractions of the layout size, 0.25 of 640 is 160); 0 means
 * unset.
 */
public class LayoutPreset
{
    /**
     * These three start non-null, but their setters accept null and store it as given.
     */
    private LayoutMode _mode = LayoutMode.FloatLocal;
    private LayoutAlignment _alignment = LayoutAlignment.TopLeft;
    private LayoutDirection _direction = LayoutDirection.Horizontal;
    /**
     * Block size pair in pixels; each percent field below is the fraction form of the same
     * measure.
     */
    private int _blockWidth;
    private int _blockHeight;
    private double _blockWidthPercent;
    private double _blockHeightPercent;
    /**
     * Block margins in pixels, each paired with a fraction field that follows.
     */
    private int _blockMarginX;
    private int _blockMarginY;
    private double _blockMarginXPercent;
    private double _blockMarginYPercent;
    /**
     * Float sizes and margins mirror the block fields one for one, in the same pixel and fraction
     * pairs.
     */
    private int _floatWidth;
    private int _floatHeight;
    private double _floatWidthPercent;
    private double _floatHeightPercent;
    private int _floatMarginX;
    private int _floatMarginY;
    private double _floatMarginXPercent;
    private double _floatMarginYPercent;
    /**
     * One pixel margin with no fraction form and no x and y split, unlike the block and float
     * margins.
     */
    private int _inlineMargin;

    /**
     * The default preset: the local video floats, a fifth of the layout in each direction, in the
     * bottom-right corner over the remote videos.
     */
    public static LayoutPreset getFacetime()
    {
        // A new instance per call, so callers can edit the result without touching later presets.
        LayoutPreset preset = new LayoutPreset();
        preset.setMode(LayoutMode.FloatLocal);
        // Only float settings are set below; block sizes, margins, inline margin and direction
        // keep their defaults.
        preset.setAlignment(LayoutAlignment.BottomRight);
        // Fractions of the layout size: 0.2 of 640 by 480 gives 128 by 96.
        preset.setFloatWidthPercent(0.2);
        preset.setFloatHeightPercent(0.2);
        // Pixel margins, so they stay 10 whatever the layout size; the fraction margins stay 0.
        preset.setFloatMarginX(10);
        preset.setFloatMarginY(10);
        return preset;
    }

    /**
     * Copies every setting of this preset into another.
     */
    public void copyToPreset(LayoutPreset preset)
    {
        // Assigns fields directly, skipping the setters; every field is an enum or a primitive, so
        // the two presets share nothing mutable afterwards.
        preset._mode = _mode;
        preset._alignment = _alignment;
        preset._direction = _direction;
        preset._blockWidth = _blockWidth;
        preset._blockHeight = _blockHeight;
        preset._blockWidthPercent = _blockWidthPercent;
        preset._blockHeightPercent = _blockHeightPercent;
        preset._blockMarginX = _blockMarginX;
        preset._blockMarginY = _blockMarginY;
        preset._blockMarginXPercent = _blockMarginXPercent;
        preset._blockMarginYPercent = _blockMarginYPercent;
        preset._floatWidth = _floatWidth;
        preset._floatHeight = _floatHeight;
        preset._floatWidthPercent = _floatWidthPercent;
        preset._floatHeightPercent = _floatHeightPercent;
        preset._floatMarginX = _floatMarginX;
        preset._floatMarginY = _floatMarginY;
        preset._floatMarginXPercent = _floatMarginXPercent;
        preset._floatMarginYPercent = _floatMarginYPercent;
        // A field added to the class must be copied here too, or the target keeps its old value. A
        // null target throws NullPointerException; copying a preset onto itself changes nothing.
        preset._inlineMargin = _inlineMargin;
    }

    public LayoutMode getMode()
    {
        return _mode;
    }

    public void setMode(LayoutMode value)
    {
        _mode = value;
    }

    public LayoutAlignment getAlignment()
    {
        return _alignment;
    }

    public void setAlignment(LayoutAlignment value)
    {
        _alignment = value;
    }

    public LayoutDirection getDirection()
    {
        return _direction;
    }

    public void setDirection(LayoutDirection value)
    {
        _direction = value;
    }

    public int getBlockWidth()
    {
        return _blockWidth;
    }

    /**
     * No setter checks its value, so negative pixel sizes or fractions above 1 are stored as
     * given.
     */
    public void setBlockWidth(int value)
    {
        _blockWidth = value;
    }

    public int getBlockHeight()
    {
        return _blockHeight;
    }

    public void setBlockHeight(int value)
    {
        _blockHeight = value;
    }

    public double getBlockWidthPercent()
    {
        return _blockWidthPercent;
    }

    public void setBlockWidthPercent(double value)
    {
        _blockWidthPercent = value;
    }

    public double getBlockHeightPercent()
    {
        return _blockHeightPercent;
    }

    public void setBlockHeightPercent(double value)
    {
        _blockHeightPercent = value;
    }

    public int getBlockMarginX()
    {
        return _blockMarginX;
    }

    public void setBlockMarginX(int value)
    {
        _blockMarginX = value;
    }

    public int getBlockMarginY()
    {
        return _blockMarginY;
    }

    public void setBlockMarginY(int value)
    {
        _blockMarginY = value;
    }

    public double getBlockMarginXPercent()
    {
        return _blockMarginXPercent;
    }

    public void setBlockMarginXPercent(double value)
    {
        _blockMarginXPercent = value;
    }

    public double getBlockMarginYPercent()
    {
        return _blockMarginYPercent;
    }

    public void setBlockMarginYPercent(double value)
    {
        _blockMarginYPercent = value;
    }

    public int getFloatWidth()
    {
        return _floatWidth;
    }

    public void setFloatWidth(int value)
    {
        _floatWidth = value;
    }

    public int getFloatHeight()
    {
        return _floatHeight;
    }

    public void setFloatHeight(int value)
    {
        _floatHeight = value;
    }

    public double getFloatWidthPercent()
    {
        return _floatWidthPercent;
    }

    public void setFloatWidthPercent(double value)
    {
        _floatWidthPercent = value;
    }

    public double getFloatHeightPercent()
    {
        return _floatHeightPercent;
    }

    public void setFloatHeightPercent(double value)
    {
        _floatHeightPercent = value;
    }

    public int getFloatMarginX()
    {
        return _floatMarginX;
    }

    public void setFloatMarginX(int value)
    {
        _floatMarginX = value;
    }

    public int getFloatMarginY()
    {
        return _floatMarginY;
    }

    public void setFloatMarginY(int value)
    {
        _floatMarginY = value;
    }

    public double getFloatMarginXPercent()
    {
        return _floatMarginXPercent;
    }

    public void setFloatMarginXPercent(double value)
    {
        _floatMarginXPercent = value;
    }

    public double getFloatMarginYPercent()
    {
        return _floatMarginYPercent;
    }

    public void setFloatMarginYPercent(double value)
    {
        _floatMarginYPercent = value;
    }

    /**
     * Defaults to 0, like every other size and margin.
     */
    public int getInlineMargin()
    {
        return _inlineMargin;
    }

    public void setInlineMargin(int value)
    {
        _inlineMargin = value;
    }
}
