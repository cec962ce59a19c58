// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class Global
{
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static <T> T tryCast(Object value, Class<T> type)
    {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
