/*
 * Loads a flow definition row, parses its JSON settings and diagram into a fiber flow, and caches
 * the result per id. The constructor reads the row, then the settings, then this flow's trigger,
 * and parses the diagram last. Most getters read straight from the settings map on each call and
 * fall back to a default when a key is missing.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

/**
 * A data-flow definition (iscx_data_flow_define) with its trigger and its parsed fiber flow. Its
 * define_json_tag holds the diagram and the settings: connectors (alias to connector number),
 * logger_level, retry_times, retry_intervals (minutes), start_mq_topic, end_mq_topic,
 * success_notice and failed_notice (references) and check_point (seconds).
 */
public class DataFlowDefine {

    /**
     * Shared by all threads. Nothing in this class removes an entry, so once an id is cached, get
     * does not reread a changed row for it.
     */
    private static final Map<Long, DataFlowDefine> CACHE = new ConcurrentHashMap<Long, DataFlowDefine>();

    private final long id;
    private final String number;
    private final String name;
    private final long resId;
    private final Map<String, Object> settings;
    private final DataFlowTrigger trigger;
    private final Flow flow;

    @SuppressWarnings("unchecked")
    private DataFlowDefine(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_define");
        if (row == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据流（%s）不存在。", "DataFlowDefine_0",
                    "isc-iscx-platform-core", new Object[0]), id));
        }
        this.id = id;
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.resId = row.getLong("resource");
        this.settings = (Map<String, Object>) Json.toObject(row.getString("define_json_tag"));
        // A flow without a trigger row fails here, before any parsing.
        long triggerId = DataFlowHelper.queryId("SELECT fid FROM t_iscx_data_flow_trigger WHERE fdata_flow_def=?", id);
        if (triggerId == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据流（%s）没有启动方案。", "DataFlowDefine_1",
                    "isc-iscx-platform-core", new Object[0]), number));
        }
        this.trigger = DataFlowTrigger.get(triggerId);
        // parse receives this while the constructor is still running. Every other field is already
        // set, so during parsing only getFiberFlow would return null.
        this.flow = DataFlowParser.parse(this, (Map<String, Object>) settings.get("diagram"));
    }

    /**
     * Parsed once and cached; a definition that fails to parse is not cached.
     */
    public static DataFlowDefine get(long id) {
        DataFlowDefine def = CACHE.get(id);
        if (def == null) {
            def = new DataFlowDefine(id);
            // Two threads may both build a definition for the same id. putIfAbsent keeps the first
            // one stored and drops the other, so every caller gets the same instance.
            DataFlowDefine old = CACHE.putIfAbsent(id, def);
            def = old == null ? def : old;
        }
        return def;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public AbstractEventModel getEventModel() {
        return (AbstractEventModel) ResourceUtil.getResource(trigger.getEventModelId());
    }

    /**
     * The trigger starts its fibers at the start node; the event connector serves only triggers
     * that listen to a system, which a started trigger does not.
     */
    void initTrigger(Connector connector, String nodeId) {
        trigger.init(nodeId);
    }

    @SuppressWarnings("unchecked")
    public Connector getConnector(String alias) {
        Map<String, Object> connectors = (Map<String, Object>) settings.get("connectors");
        // With no connectors setting, or no entry for the alias, the alias itself is taken as the
        // connector number. For example, alias "erp" mapped to "ERP01" loads ERP01, while an
        // unmapped "erp" loads a connector numbered erp. Connector.get throws when that number
        // does not exist.
        String number = connectors == null ? null : D.s(connectors.get(alias));
        return Connector.get(number == null ? alias : number);
    }

    public Flow getFiberFlow() {
        return flow;
    }

    public DataFlowTrigger getTrigger() {
        return trigger;
    }

    public LoggerLevel getLoggerLevel() {
        String level = D.s(settings.get("logger_level"));
        // A missing level means Error. Any other text must match a constant name exactly, since
        // valueOf throws for an unknown name.
        return level == null ? LoggerLevel.Error : LoggerLevel.valueOf(level);
    }

    public long getDataFlowTriggerId() {
        return trigger.getId();
    }

    public String getDataFlowTriggerNumber() {
        return trigger.getNumber();
    }

    public long getDataFlowResId() {
        return resId;
    }

    public int getMaxRetryTimes() {
        return D.i(settings.get("retry_times"));
    }

    /**
     * Minutes before retry number retryIndex; the last interval given serves for later retries.
     */
    @SuppressWarnings("unchecked")
    public int getRetryInterval(int retryIndex) {
        List<Object> intervals = (List<Object>) settings.get("retry_intervals");
        intervals = intervals == null ? Collections.emptyList() : intervals;
        // Example with intervals [5, 10, 30]: index 0 gives 5, index 2 gives 30, and index 7 is
        // clamped to the last item and also gives 30. With no list or an empty list the interval
        // is 0.
        return intervals.isEmpty() ? 0 : D.i(intervals.get(Math.min(retryIndex, intervals.size() - 1)));
    }

    public long getStartMqTopic() {
        return D.l(settings.get("start_mq_topic"));
    }

    public long getEndMqTopic() {
        return D.l(settings.get("end_mq_topic"));
    }

    public NoticeSend getFailedNotice() {
        return getNotice("failed_notice");
    }

    public NoticeSend getSuccessNotice() {
        return getNotice("success_notice");
    }

    private NoticeSend getNotice(String key) {
        long noticeId = D.l(ResourceUtil.getValue(settings, key, "id"));
        // An id of 0 means no notice is configured and yields null instead of a lookup.
        return noticeId == 0 ? null : (NoticeSend) ResourceUtil.getResource(noticeId);
    }

    public int getCheckPoint() {
        return D.i(settings.get("check_point"));
    }
}
