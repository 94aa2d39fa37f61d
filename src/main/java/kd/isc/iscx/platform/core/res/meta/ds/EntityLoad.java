/*
 * Describes an entity-load data consumer, built from a resource's details map. It records the
 * target entity number, the batch size, the operation to run (save when none is given), a
 * proxy-user expression, operation-option expressions and the field settings derived from the
 * fields list. build and getDataConsumerApplication each choose between a batched and a per-record
 * load application and pass this object, so the application can read these settings. At run time
 * evalProxyUser and evalOperationOptions work out the proxy user and the operation options from a
 * record's data. EntityLoadParser is the resource type that creates instances.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.trigger.VariableGetter;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class EntityLoad extends AbstractDataConsumer implements BatchSupportable {

    /**
     * Values above 1 turn on batch mode; 0 or 1 mean one record per call.
     */
    private int batchSize;

    private String operation;

    private String entityNumber;

    private Map<String, List<String>> judgeFields;

    private Map<String, Object> fieldMap;

    private VariableGetter proxyUserGetter;

    /**
     * Maps each option name to its expression getter; it is empty, but never null, once the
     * constructor has run.
     */
    private Map<String, VariableGetter> operationOptionMap;

    protected EntityLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);

        // details must carry an input map; if it is absent the cast gives null and reading its
        // number throws NullPointerException.
        Map<String, Object> entity = (Map<String, Object>) details.get("input");
        this.entityNumber = D.s(entity.get("number"));

        batchSize = D.i(details.get("batch_size"));

        String proxyUserStr = D.s(details.get("proxy_user"));
        proxyUserGetter = new VariableGetter(proxyUserStr);

        String operationOptions = D.s(details.get("operation_options"));
        initOperationOptionMap(operationOptions);

        operation = initOperationName(D.s(details.get("operation")));

        List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
        // Both maps come from the same fields list and are wrapped read-only, so the getters below
        // hand out views that callers cannot change.
        this.fieldMap = Collections.unmodifiableMap(Util.initRequiresMap(fields));
        this.judgeFields = Collections.unmodifiableMap(Util.initJudgeFields(fields));
    }

    private String initOperationName(String operation) {
        // A missing operation falls back to the name of TableAction._SAVE.
        return operation != null ? operation : TableAction._SAVE.name();
    }

    private void initOperationOptionMap(String operationOptions) {
        Map<String, VariableGetter> optionMap = new HashMap<String, VariableGetter>(1);
        if (operationOptions != null) {
            // The options text is parsed as a JSON object, and each value is turned into text and
            // wrapped in a VariableGetter; for example {"a":"x"} gives one entry, a, mapped to a
            // getter for x.
            Map<String, Object> map = (Map<String, Object>) Script.parseJson(operationOptions);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                optionMap.put(entry.getKey(), new VariableGetter(D.s(entry.getValue())));
            }
        }
        operationOptionMap = Collections.unmodifiableMap(optionMap);
    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
        // Here batch mode comes from the caller's flag, while getDataConsumerApplication decides
        // by batchSize; the settings check runs before the node gets its batch application, so a
        // rejected setup never receives one.
        if (batchMode) {
            checkProxyUserAndOperationOptions();
            node.biz(new EntityBatchLoadApplication(connector, this, batchSize), WAIT_FOR_BATCH_TASK);
        } else {
            node.biz(new EntityLoadApplication(connector, this));
        }
    }

    @Override
    public Object getDataConsumerApplication(Connector connector) {
        // Example: batch_size 50 gives a batch application of size 50, and batch_size 1 or 0 gives
        // the per-record application.
        if (batchSize > 1) {
            return new EntityBatchLoadApplication(connector, this, batchSize);
        } else {
            return new EntityLoadApplication(connector, this);
        }
    }

    private void checkProxyUserAndOperationOptions() {
        // Batch mode rejects a proxy user, or any operation option, whose getter reports itself
        // dynamic, and throws IscBizException with a localized message; the proxy user is checked
        // first.
        if (proxyUserGetter.isDynamic()) {
            throw new IscBizException(ResManager.loadKDString("实体批量操作不支持设置动态代理用户",
                "EntityLoad_0", "isc-iscx-platform-core", new Object[0]));
        }
        if (!CollectionUtils.isEmpty(operationOptionMap)) {
            Collection<VariableGetter> variableGetters = operationOptionMap.values();
            for (VariableGetter variableGetter : variableGetters) {
                if (variableGetter.isDynamic()) {
                    throw new IscBizException(ResManager.loadKDString("实体批量操作不支持设置动态参数",
                        "EntityLoad_1", "isc-iscx-platform-core", new Object[0]));
                }
            }
        }
    }

    public Map<String, Object> evalOperationOptions(Map<String, Object> data) {
        // Each option getter is evaluated against the given record, so the result has one entry
        // per configured option and is empty when none were set.
        Map<String, Object> params = new HashMap<String, Object>(operationOptionMap.size());
        for (Map.Entry<String, VariableGetter> entry : operationOptionMap.entrySet()) {
            params.put(entry.getKey(), entry.getValue().eval(data));
        }
        return params;
    }

    public String evalProxyUser(Map<String, Object> data) {
        // Evaluates the proxy-user getter against the record and turns the result into text.
        return D.s(proxyUserGetter.eval(data));
    }

    @SuppressWarnings("unused")
    private void checkBizBatchAction(Connector c) {
        ConnectionWrapper cn = c.getConnection();
        try {
            if (!cn.getFactory().supportsBizBatchAction(cn)) {
                throw new IscBizException(String.format(
                    ResManager.loadKDString("连接器（%s）不支持实体批量操作，请调整批量大小值不大于1。",
                        "EntityLoad_4", "isc-iscx-platform-core", new Object[0]),
                    cn.getConfig().get("name")));
            }
        } finally {
            cn.close();
        }
    }

    @Override
    public boolean isBatchMode() {
        // Follows the same rule as getDataConsumerApplication: only sizes above 1 count as batch.
        return batchSize > 1;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public VariableGetter getProxyUserGetter() {
        return proxyUserGetter;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public String getOperation() {
        return this.operation;
    }

    public Map<String, VariableGetter> getOperationOptionMap() {
        return this.operationOptionMap;
    }

    public Map<String, List<String>> getJudgeFields() {
        return this.judgeFields;
    }

    public Map<String, Object> getFieldMap() {
        return this.fieldMap;
    }

    /**
     * Resource type whose parse builds an EntityLoad from a stored resource's id, number, name and
     * details; isExtensible reports true.
     */
    public static final class EntityLoadParser extends ResourceType {

        public EntityLoadParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new EntityLoad(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }

    }

}
