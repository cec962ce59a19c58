// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public interface DoubleAction<T1, T2>
{
    void invoke(T1 p1, T2 p2);
}
