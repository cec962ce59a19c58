// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class ArrayExtensions
{
    public static int getLength(Object[] array)
    {
        return array.length;
    }

    public static int getLength(byte[] array)
    {
        return array.length;
    }
}
