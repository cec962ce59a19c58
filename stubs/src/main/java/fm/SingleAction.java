// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public interface SingleAction<T>
{
    void invoke(T p);
}
