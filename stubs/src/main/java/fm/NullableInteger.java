// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** An int that may have no value (JSON null or missing). */
public class NullableInteger
{
    private final boolean _hasValue;
    private final int _value;

    public NullableInteger()
    {
        _hasValue = false;
        _value = 0;
    }

    public NullableInteger(int value)
    {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue()
    {
        return _hasValue;
    }

    public int getValue()
    {
        return _value;
    }
}
