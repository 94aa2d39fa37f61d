/*
 * Turns a stored resource row of entity iscx_resource_rtm into a Resource. It merges the row's
 * details, copies catalog, scope and the name into that map under the keys the Resource
 * constructor reads, and lets the row's ResourceType parse the result.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class ResourceFactory implements CacheableObjectFactory<Resource> {

    public String entityType() {
        return "iscx_resource_rtm";
    }

    @Override
    public Resource create(DynamicObject cfg) {
        Map<String, Object> details = ResourceUtil.getMergedDetails(cfg);
        ResourceType type = ResourceType.get(cfg.getString("type.id"));
        // These puts must come before parse because the Resource constructor reads them back from
        // details; $name carries the raw name value so a multilingual name survives.
        details.put("catalog.id", cfg.get("catalog.id"));
        details.put("catalog.name", cfg.get("catalog.name"));
        details.put("scope.id", cfg.get("scope.id"));
        details.put("scope.name", cfg.get("scope.name"));
        details.put("$name", cfg.get("name"));
        return type.parse(cfg.getLong("id"), cfg.getString("number"), cfg.getString("name"), details);
    }

    public Class<Resource> target() {
        return Resource.class;
    }
}
