// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public interface SingleFunction<T, R>
{
    R invoke(T p);
}
