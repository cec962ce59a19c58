/*
 * The four modes a LayoutPreset can take; FloatLocal is its default.
 */
package fm.icelink.webrtc;

public enum LayoutMode
{
    FloatLocal, FloatRemote, Block, Inline
}
