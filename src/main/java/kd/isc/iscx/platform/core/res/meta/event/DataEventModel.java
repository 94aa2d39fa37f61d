package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * The event of a data flow started by a service or API call: each record handed in starts one
 * fiber with that record as the event's output.
 */
public class DataEventModel extends AbstractEventModel {

    /**
     * Adds nothing to the base class, which reads all of details.
     */
    public DataEventModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }
}
