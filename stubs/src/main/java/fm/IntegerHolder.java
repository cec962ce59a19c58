// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class IntegerHolder
{
    private int _value;

    public IntegerHolder(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public void setValue(int value)
    {
        _value = value;
    }
}
