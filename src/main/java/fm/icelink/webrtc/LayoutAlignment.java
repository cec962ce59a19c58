/*
 * Nine alignments: four corners, four edge midpoints and the center.
 */
package fm.icelink.webrtc;

public enum LayoutAlignment
{
    TopLeft, Top, TopRight, Left, Center, Right, BottomLeft, Bottom, BottomRight
}
