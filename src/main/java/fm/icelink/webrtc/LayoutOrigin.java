/*
 * Names the four corners of a rectangle as origin choices.
 */
package fm.icelink.webrtc;

public enum LayoutOrigin
{
    TopLeft, TopRight, BottomLeft, BottomRight
}
