// Stand-in for the platform core's CollectionUtils: emptiness checks.
package kd.isc.iscb.platform.core.util;

import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
