package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * A data model: its fields make the struct schema of the flow variable named after the model.
 */
public abstract class AbstractDataModel extends Resource {

    private final StructSchema dataType;

    protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // The schema is built once, at construction, from the same details the resource gets.
        this.dataType = new StructSchema(details);
    }

    /**
     * The variable takes the resource number as its name, e.g. evt_record.
     */
    public String getVariableName() {
        return getNumber();
    }

    public StructSchema getDataType() {
        return dataType;
    }
}
