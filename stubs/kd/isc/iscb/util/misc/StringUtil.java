// Stand-in for the base library's StringUtil: error-chain messages and length limits.
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the messages of a cause chain with " <- ", skipping repeated messages and loops; trim cuts
 * text to maxLength.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String getCascadeMessage(Throwable t) {
        if (t == null) return null;
        StringBuilder sb = new StringBuilder();
        List<Throwable> seen = new ArrayList<>();
        for (Throwable c = t; c != null && !seen.contains(c); c = c.getCause()) {
            seen.add(c);
            String msg = c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
            if (sb.indexOf(msg) >= 0) continue;
            if (sb.length() > 0) sb.append(" <- ");
            sb.append(msg);
        }
        return sb.toString();
    }

    public static String trim(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
