// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

public class StringExtensions
{
    public static final String empty = "";

    /** Replaces {0}, {1} ... with the arguments; everything else, quotes included, is text. */
    public static String format(String format, Object... args)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(\\d+)\\}").matcher(format);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            int i = Integer.parseInt(m.group(1));
            String value = i < args.length ? String.valueOf(args[i]) : m.group();
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String toLower(String s)
    {
        return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
    }

    public static String[] split(String s, char[] separators)
    {
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (new String(separators).indexOf(s.charAt(i)) >= 0)
            {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String join(String separator, String[] values)
    {
        return String.join(separator, values);
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
