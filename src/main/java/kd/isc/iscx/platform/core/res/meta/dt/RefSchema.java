/*
 * Types a reference field: a map is narrowed by the referenced model's struct schema, any other
 * value passes through unchanged, and saving returns the value as is.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A reference to another data model: a record of it, or its key as is.
 */
public class RefSchema implements DataType {

    private final long modelId;

    public RefSchema(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Looks the model up by id on every call and holds nothing between calls.
     */
    public StructSchema getEntity() {
        return ((AbstractDataModel) ResourceUtil.getResource(modelId)).getDataType();
    }

    @Override
    public Object narrow(Object outerValue) {
        return outerValue instanceof Map ? getEntity().narrow(outerValue) : outerValue;
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }
}
