package fm.icelink.webrtc;

/**
 * Passed to LocalStartArgs' OnFailure: the start arguments echoed back and the cause.
 */
public class LocalStartFailureArgs extends BaseMediaArgs
{
    /**
     * Null until setException is called.
     */
    private Exception _exception;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
