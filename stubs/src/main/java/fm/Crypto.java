// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.Base64;

public class Crypto
{
    public static String base64Encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String base64)
    {
        return Base64.getDecoder().decode(base64);
    }
}
