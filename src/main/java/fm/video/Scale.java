package fm.video;

/**
 * How the camera preview is fitted into its view.
 */
public enum Scale
{
    /**
     * With Stretch, AndroidPreview skips its transform, so the frame fills the view even if its
     * aspect does not match.
     */
    Contain, Cover, Stretch
}
