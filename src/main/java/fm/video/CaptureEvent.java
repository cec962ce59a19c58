package fm.video;

import android.hardware.Camera;

/**
 * Receives what AndroidCapturer reports.
 */
public interface CaptureEvent
{
    /**
     * Called on the capturer's worker thread for each frame (NV21 in one plane, not yet rotated).
     */
    void onBufferCaptured(Buffer buffer) throws Exception;

    /**
     * Errors arrive as text only; no exception object comes with them.
     */
    void onErrorMessageLogged(String message);

    void onInfoMessageLogged(String message);

    /**
     * Called before the parameters are applied to the camera, so changes made here are kept.
     */
    void onCameraParameters(Camera.Parameters parameters);
}
