// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

/** Base class of the serializable argument types; it has no members. */
public class Serializable
{
}
