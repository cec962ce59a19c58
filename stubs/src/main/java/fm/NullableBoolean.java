// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** A boolean that may have no value (JSON null or missing). */
public class NullableBoolean
{
    private final boolean _hasValue;
    private final boolean _value;

    public NullableBoolean()
    {
        _hasValue = false;
        _value = false;
    }

    public NullableBoolean(boolean value)
    {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue()
    {
        return _hasValue;
    }

    public boolean getValue()
    {
        return _value;
    }
}
