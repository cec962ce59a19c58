package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Arguments for LocalMediaStream.start: the media to capture and the callbacks for the result
 * (either may be null).
 */
public class LocalStartArgs extends BaseMediaArgs
{
    /**
     * Both callbacks start out null, and a setter replaces the previous callback rather than
     * adding another.
     */
    private SingleAction<LocalStartSuccessArgs> _onSuccess;
    private SingleAction<LocalStartFailureArgs> _onFailure;

    public SingleAction<LocalStartSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<LocalStartFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<LocalStartFailureArgs> value)
    {
        _onFailure = value;
    }
}
