/*
 * Horizontal or vertical, the direction a LayoutPreset holds.
 */
package fm.icelink.webrtc;

public enum LayoutDirection
{
    Horizontal, Vertical
}
