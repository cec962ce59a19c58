package fm.icelink.webrtc;

/**
 * How a video is fitted into its view.
 */
public enum LayoutScale
{
    /**
     * Stretch scales width and height separately; Contain and Cover keep the frame's aspect ratio.
     */
    Contain, Cover, Stretch
}
