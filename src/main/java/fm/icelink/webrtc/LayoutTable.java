/*
 * Immutable value object for a grid: the column and row counts plus the width and height of a
 * single cell. The constructor stores the four numbers without checking them, and no method
 * changes them afterward.
 */
package fm.icelink.webrtc;

/**
 * A grid shape: column and row counts and the cell size.
 */
public class LayoutTable
{
    private int _columnCount;
    private int _rowCount;
    private int _cellWidth;
    private int _cellHeight;

    public LayoutTable(int columnCount, int rowCount, int cellWidth, int cellHeight)
    {
        _columnCount = columnCount;
        _rowCount = rowCount;
        _cellWidth = cellWidth;
        _cellHeight = cellHeight;
    }

    public int getColumnCount()
    {
        return _columnCount;
    }

    public int getRowCount()
    {
        return _rowCount;
    }

    public int getCellWidth()
    {
        return _cellWidth;
    }

    public int getCellHeight()
    {
        return _cellHeight;
    }
}
