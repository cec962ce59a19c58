package fm.icelink.webrtc;

/**
 * Where local video comes from.
 */
public enum VideoSource
{
    /**
     * Camera is ordinal 0 and Screen is 1; reordering them changes ordinal().
     */
    Camera, Screen
}
