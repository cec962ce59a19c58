// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class IntegerExtensions
{
    public static String toString(int value)
    {
        return Integer.toString(value);
    }
}
