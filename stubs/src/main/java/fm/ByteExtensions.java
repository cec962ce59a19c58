// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class ByteExtensions
{
    /** Decimal text of the value; payload types 0-127 give the same text as IntegerExtensions. */
    public static String toString(byte value)
    {
        return Byte.toString(value);
    }
}
