// Stand-in for the maker's peer-link library: the args of an unhandled-exception event.
package fm.icelink;

/**
 * A handler sets Handled to stop the exception from being rethrown.
 */
public class UnhandledExceptionArgs
{
    private Exception _exception;
    private boolean _handled;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }

    public boolean getHandled()
    {
        return _handled;
    }

    public void setHandled(boolean value)
    {
        _handled = value;
    }
}
