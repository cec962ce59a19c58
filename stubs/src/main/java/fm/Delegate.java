// Stand-in for the maker's base library (fm.*): only the members this project calls.
package fm;

import java.util.ArrayList;
import java.util.List;

/**
 * Multicast helper: combine yields one handler that calls each part in order; remove takes a
 * handler out by identity and yields null once none is left. Results are new values, never
 * changed in place.
 */
public class Delegate
{
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static final class Multicast implements SingleAction, DoubleAction
    {
        private final List<Object> _handlers;

        Multicast(List<Object> handlers)
        {
            _handlers = handlers;
        }

        public void invoke(Object p)
        {
            for (Object handler : _handlers)
            {
                ((SingleAction) handler).invoke(p);
            }
        }

        public void invoke(Object p1, Object p2)
        {
            for (Object handler : _handlers)
            {
                ((DoubleAction) handler).invoke(p1, p2);
            }
        }
    }

    private static List<Object> handlers(Object d)
    {
        List<Object> list = new ArrayList<Object>();
        if (d instanceof Multicast)
        {
            list.addAll(((Multicast) d)._handlers);
        }
        else if (d != null)
        {
            list.add(d);
        }
        return list;
    }

    private static Object of(List<Object> list)
    {
        if (list.isEmpty())
        {
            return null;
        }
        return list.size() == 1 ? list.get(0) : new Multicast(list);
    }

    public static Object combine(Object a, Object b)
    {
        List<Object> list = handlers(a);
        list.addAll(handlers(b));
        return of(list);
    }

    public static Object remove(Object a, Object b)
    {
        List<Object> list = handlers(a);
        for (Object handler : handlers(b))
        {
            for (int i = list.size() - 1; i >= 0; i--)
            {
                if (list.get(i) == handler)
                {
                    list.remove(i);
                    break;
                }
            }
        }
        return of(list);
    }
}
