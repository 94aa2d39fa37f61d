// Stand-in for the base library's D: static converters of loosely typed values (text, numbers, flags, times, lists).
package kd.isc.iscb.util.dt;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class D {

    private D() {
    }

    public static String s(Object o) {
        if (o == null) return null;
        String s = o.toString();
        return s.isEmpty() ? null : s;
    }

    public static long l(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.longValue();
        if (o instanceof Boolean b) return b ? 1 : 0;
        if (o instanceof String s) return s.isBlank() ? 0 : Long.parseLong(s.trim());
        throw new IllegalArgumentException("Not a number: " + o);
    }

    public static int i(Object o) {
        return Math.toIntExact(l(o));
    }

    public static boolean x(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean b) return b;
        if (o instanceof Number n) return n.doubleValue() != 0;
        if (o instanceof String s) return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        throw new IllegalArgumentException("Not a flag: " + o);
    }

    public static Timestamp t(Object o) {
        if (o == null) return null;
        if (o instanceof Timestamp t) return t;
        if (o instanceof Date d) return new Timestamp(d.getTime());
        if (o instanceof Number n) return new Timestamp(n.longValue());
        if (o instanceof String s) return s.isBlank() ? null : Timestamp.valueOf(s.trim());
        throw new IllegalArgumentException("Not a time: " + o);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        List<T> list = new ArrayList<>(items.length);
        for (T item : items) list.add(item);
        return list;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
