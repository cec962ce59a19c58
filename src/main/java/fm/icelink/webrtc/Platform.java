package fm.icelink.webrtc;

/**
 * Tells whether the code runs on Android.
 */
public class Platform
{
    /**
     * True when android.os.Looper has a main looper. Asked by reflection, so a desktop JVM with the
     * Android classes on its class path (where the looper is null) answers false.
     */
    public static boolean isAndroid()
    {
        try
        {
            return Class.forName("android.os.Looper").getMethod("getMainLooper").invoke(null) != null;
        }
        catch (Throwable t)
        {
            // Catching Throwable makes linkage errors answer false as well as exceptions.
            return false;
        }
    }
}
