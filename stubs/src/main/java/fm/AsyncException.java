// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** Rethrows an exception on a new thread and returns at once. */
public class AsyncException
{
    public static void asyncThrow(final Exception ex, final String context)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                throw new RuntimeException(context, ex);
            }
        }, "AsyncException");
        thread.start();
    }
}
