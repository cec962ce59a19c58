package fm.icelink.webrtc;

/**
 * Passed to LocalStartArgs' OnSuccess: the start arguments echoed back.
 */
public class LocalStartSuccessArgs extends BaseMediaArgs
{
}
