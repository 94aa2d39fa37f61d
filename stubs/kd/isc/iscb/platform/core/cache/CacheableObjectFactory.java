// Stand-in for the base library's CacheableObjectFactory: builds a cached object from a platform row.
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
    T create(DynamicObject cfg);

    String entityType();

    Class<T> target();
}
