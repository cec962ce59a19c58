// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class LongHolder
{
    private long _value;

    public LongHolder(long value)
    {
        _value = value;
    }

    public long getValue()
    {
        return _value;
    }

    public void setValue(long value)
    {
        _value = value;
    }
}
