// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.HashMap;

/** Fills the map with member name to already-serialized JSON value text. */
public interface SerializeCallback<T>
{
    void invoke(T instance, HashMap<String, String> jsonObject);
}
