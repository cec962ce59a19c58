// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class ParseAssistant
{
    public static long parseLongValue(String text)
    {
        return Long.parseLong(text.trim());
    }
}
