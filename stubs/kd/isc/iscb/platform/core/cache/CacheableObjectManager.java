// Stand-in for the base library's CacheableObjectManager: a process-wide cache of objects built from platform rows.
package kd.isc.iscb.platform.core.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheableObjectManager {
    private static final Map<List<Object>, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(CacheableObjectFactory<T> factory, long id) {
        List<Object> key = List.of(factory.target(), id);
        Object obj = CACHE.get(key);
        if (obj == null) {
            // Not computeIfAbsent: create() may itself read the cache (nested resources).
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
            if (row == null) {
                throw new IllegalArgumentException("No " + factory.entityType() + " with id " + id);
            }
            obj = factory.create(row);
            Object old = CACHE.putIfAbsent(key, obj);
            if (old != null) {
                obj = old;
            }
        }
        return (T) obj;
    }
}
