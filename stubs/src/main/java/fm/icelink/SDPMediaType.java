// Stand-in for the maker's peer-link library: SDP media type names.
package fm.icelink;

public class SDPMediaType
{
    public static String getApplication()
    {
        return "application";
    }
}
