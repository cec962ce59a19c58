// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class LongExtensions
{
    public static String toString(Long value)
    {
        return value.toString();
    }
}
