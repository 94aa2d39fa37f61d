package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Loads one record into the entity of an EntityLoad through the operation its connector's system
 * runs on the entity (_SAVE, _INSERT or _UPDATE), as the evaluated proxy user and options say.
 */
public class EntityLoadApplication extends AbstractDataConsumerApplication {

    private final EntityLoad load;

    public EntityLoadApplication(Connector connector, EntityLoad load) {
        super(connector, load);
        this.load = load;
    }

    @Override
    public Map<String, Object> invoke(Execution ctx, ConnectionWrapper cn, Map<String, Object> input) {
        // Shares the static load with EntityBatchLoadApplication, so single and batch loads go
        // through the same steps.
        return load(load, cn, input);
    }

    /**
     * Evaluates the proxy user and the operation options against the record, then runs the
     * entity's operation through the connector's factory.
     */
    static Map<String, Object> load(EntityLoad load, ConnectionWrapper cn, Map<String, Object> input) {
        // The proxy user and the options depend on the record, so they are evaluated again for
        // every record, before the operation runs.
        String proxyUser = load.evalProxyUser(input);
        Map<String, Object> options = load.evalOperationOptions(input);
        return cn.getFactory().invokeEntityOperation(cn, load.getEntityNumber(), load.getOperation(), load.getJudgeFields(),
                load.getFieldMap(), input, options, proxyUser);
    }
}
