// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** Reads one JSON member into the instance; valueJson is the member's raw JSON value text. */
public interface DeserializeCallback<T>
{
    void invoke(T instance, String name, String valueJson);
}
