// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.ArrayList;
import java.util.HashMap;

public class HashMapExtensions
{
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
    {
        return map;
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
    {
        if (map.containsKey(key))
        {
            value.setValue(map.get(key));
            return true;
        }
        value.setValue(null);
        return false;
    }

    public static <K, V> ArrayList<K> getKeys(HashMap<K, V> map)
    {
        return new ArrayList<K>(map.keySet());
    }

    public static <K, V> void remove(HashMap<K, V> map, K key)
    {
        map.remove(key);
    }
}
