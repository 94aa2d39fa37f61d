// Stand-in for the base library's TraceType: formats elapsed times for traces.
package kd.isc.iscb.platform.core.trace;

public final class TraceType {
    private TraceType() {
    }

    public static String getTime(int elapsedMillis) {
        if (elapsedMillis < 1000)
            return elapsedMillis + "ms";
        return String.format(java.util.Locale.ROOT, "%.3fs", elapsedMillis / 1000.0);
    }
}
