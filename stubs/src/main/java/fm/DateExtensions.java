// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.Date;

public class DateExtensions
{
    /** Ticks between 0001-01-01 and 1970-01-01, in 100 ns units. */
    private static final long EPOCH_TICKS = 621355968000000000L;

    public static Date getUtcNow()
    {
        return new Date();
    }

    /** 100 ns units since 0001-01-01, so 10,000 a millisecond. */
    public static long getTicks(Date date)
    {
        return EPOCH_TICKS + date.getTime() * 10000L;
    }
}
