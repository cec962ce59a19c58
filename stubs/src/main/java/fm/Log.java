// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** Writes to System.err. */
public class Log
{
    private static void write(String level, String message, Exception ex)
    {
        System.err.println(level + ": " + message + (ex == null ? "" : " " + ex));
    }

    public static void debug(String message)
    {
        write("DEBUG", message, null);
    }

    public static void warn(String message)
    {
        write("WARN", message, null);
    }

    public static void error(String message)
    {
        write("ERROR", message, null);
    }

    public static void error(String message, Exception ex)
    {
        write("ERROR", message, ex);
    }

    public static void fatal(String message, Exception ex)
    {
        write("FATAL", message, ex);
    }

    public static void infoFormat(String format, String[] args)
    {
        write("INFO", StringExtensions.format(format, (Object[]) args), null);
    }

    public static void warnFormat(String format, String[] args)
    {
        write("WARN", StringExtensions.format(format, (Object[]) args), null);
    }
}
