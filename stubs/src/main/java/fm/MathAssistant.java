// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class MathAssistant
{
    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static float max(float a, float b)
    {
        return Math.max(a, b);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static int abs(int x)
    {
        return Math.abs(x);
    }

    public static double ceil(double x)
    {
        return Math.ceil(x);
    }

    public static double floor(double x)
    {
        return Math.floor(x);
    }
}
