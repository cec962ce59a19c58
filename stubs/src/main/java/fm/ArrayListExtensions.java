// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.ArrayList;

public class ArrayListExtensions
{
    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    public static <T> int getCount(ArrayList<T> list)
    {
        return list.size();
    }

    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        java.util.Collections.addAll(list, items);
    }

    public static <T> void removeAt(ArrayList<T> list, int index)
    {
        list.remove(index);
    }
}
