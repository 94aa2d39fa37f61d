/*
 * Reads the ids of the event's params and output models, and its source system number, from the
 * details when constructed. It resolves the two models by id only when their getters are called.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * An event that starts a data flow: its params model ("input"), the model of the record it hands
 * on ("output") and, optionally, its source system ("system").
 */
public abstract class AbstractEventModel extends Resource {

    private final long paramsId;
    private final long outputId;
    private final SystemInfo systemInfo;

    protected AbstractEventModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        this.paramsId = D.l(ResourceUtil.getValue(details, "input", "id"));
        this.outputId = D.l(ResourceUtil.getValue(details, "output", "id"));
        String system = D.s(ResourceUtil.getValue(details, "system", "number"));
        // With no system number, systemInfo stays null, so callers of getSystemInfo must handle
        // null.
        this.systemInfo = system == null ? null : new SystemInfo(system);
    }

    /**
     * Each call looks the resource up again, and the cast fails if the id names something that is
     * not a data model.
     */
    public AbstractDataModel getParams() {
        return (AbstractDataModel) ResourceUtil.getResource(paramsId);
    }

    public AbstractDataModel getOutput() {
        return (AbstractDataModel) ResourceUtil.getResource(outputId);
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }
}
