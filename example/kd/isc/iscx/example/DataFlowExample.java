/*
 * Builds a small integration setup end to end and runs it. An in-memory H2 database gets a source
 * and a target table; a catalog, a connector to that database, six resources, a four-node flow
 * definition and an API trigger are then saved. The trigger is enabled and two requests go through
 * the API dispatcher. Each stream the engine creates is polled until its state leaves C and R, and
 * the target rows are printed. Last, the table-load resource is called directly through the load
 * service, once with one record and once with two.
 */
package kd.isc.iscx.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;
import kd.isc.iscx.platform.core.service.IscDataLoadServiceImpl;
import kd.isc.iscx.platform.core.service.open.DataFlow2ApiDispatcher;

/**
 * The start: sets up what the platform would hold (a catalog, a connector to a second database
 * with a source and a target table, a data-flow definition and its trigger), then runs the engine
 * through its own entry points and prints what they give.
 */
public class DataFlowExample {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables made here still exist when the connector and the final query reopen it.
     */
    static final String SYSTEM_URL = "jdbc:h2:mem:system1;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        try (Connection cn = DriverManager.getConnection(SYSTEM_URL); Statement st = cn.createStatement()) {
            st.execute("CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(50), qty INT, price DECIMAL(10,2))");
            st.execute("CREATE TABLE tgt (id INT PRIMARY KEY, name VARCHAR(50), amount DECIMAL(12,2))");
            // With the reader's query, amount is qty * price: id 1 gives 3 * 2.50 = 7.50, id 2
            // gives 5.00, id 3 gives 10 * 0.40 = 4.00 and id 4 gives 6.00.
            st.execute("INSERT INTO src VALUES (1,'apple',3,2.50),(2,'pear',4,1.25),(3,'plum',10,0.40),(4,'fig',2,3.00)");
        }
        DynamicObject catalog = save("iscx_res_catalog", "number", "demo", "name", "示例方案", "type", "Solution");
        // The number sys1 is what the node bindings and the direct load calls below refer to.
        save("iscx_connector", "number", "sys1", "name", "示例系统", "url", SYSTEM_URL);

        // Holds only the id field; it is both the event's record and the reader's input, so that
        // one id becomes the query parameter.
        long record = ResEditorUtil.createResource("DataTable", "evt_record", "事件记录", null, catalog,
                map("fields", List.of(field("id", "int", true))));
        // Names the table tgt; its field names match both the columns the reader selects and the
        // load's field list.
        long target = ResEditorUtil.createResource("DataTable", "tgt_record", "目标记录", null, catalog,
                map("table_name", "tgt", "fields", List.of(field("id", "int", true), field("name", "string", false), field("amount", "decimal", false))));
        long result = ResEditorUtil.createResource("DataTable", "load_result", "加载结果", null, catalog,
                map("fields", List.of(field("id", "int", false), field("type", "string", false), field("message", "string", false))));
        long event = ResEditorUtil.createResource("DataEventModel", "api_event", "API事件", null, catalog,
                map("input", ref(record), "output", ref(record)));
        // params lists the input fields bound to the query's ? markers, in order; here only the
        // event record's id.
        long reader = ResEditorUtil.createResource("SqlDataReader", "read_src", "读取源表", null, catalog,
                map("input", ref(record), "output", ref(target), "params", List.of("id"),
                        "sql", "SELECT id, name, qty * price AS amount FROM src WHERE id = ?"));
        // id is the judge (candidate-key) column, and name and amount are written too; batch_size
        // 2 becomes the size passed to the load's batch application.
        long load = ResEditorUtil.createResource("DataTableLoad", "load_tgt", "写入目标表", null, catalog,
                map("input", ref(target), "output", ref(result), "operation", "_SAVE", "batch_size", 2,
                        "fields", List.of(map("name", "id", "judge", true), map("name", "name"), map("name", "amount"))));

        // Binds system sys1 to connector sys1 for the two nodes that reach the database; the event
        // and end nodes carry no binding.
        List<Object> binding = List.of(map("system_number", "sys1", "system_connector", "sys1"));
        // The edges chain the nodes 1 → 2 → 3 → 4. Node 3 is marked batch_mode, which matches
        // DataTableLoad: it always builds its node with the batch application.
        Map<String, Object> diagram = map("define", map(
                "nodes", List.of(map("id", "1", "name", "API事件", "details", map("resource", map("id", event))),
                        map("id", "2", "name", "读取源表", "details", map("resource", map("id", reader), "connctor_binding", binding)),
                        map("id", "3", "name", "写入目标表", "batch_mode", true,
                                "details", map("resource", map("id", load), "connctor_binding", binding)),
                        map("id", "4", "name", "结束", "type", "End")),
                "edges", List.of(map("src_node_id", "1", "dst_node_id", "2"), map("src_node_id", "2", "dst_node_id", "3"),
                        map("src_node_id", "3", "dst_node_id", "4"))));
        // The diagram is stored as JSON under the "diagram" key of define_json_tag.
        DynamicObject flow = save("iscx_data_flow_define", "number", "src_to_tgt", "name", "源表到目标表",
                "define_json_tag", Json.toString(map("diagram", diagram)));
        // Ties the flow's primary key to the event model; the trigger number is what enable and
        // the API request below use.
        save("iscx_data_flow_trigger", "number", "api_src_to_tgt", "name", "API启动", "data_flow_def", flow.getPkValue(),
                "event_model", event);

        IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();
        service.enable("api_src_to_tgt");
        // The API request names the trigger number and is put in the service context before the
        // dispatcher routes anything.
        ServiceApiContext.setRequest(new OpenApiRequest<Object>(new ServiceApiData("api_src_to_tgt")));
        DataFlow2ApiDispatcher api = new DataFlow2ApiDispatcher();
        // Copied into an ArrayList, because List.of gives an unmodifiable list.
        List<Object> batch = new ArrayList<Object>(List.of(map("id", 1), map("id", 2), map("id", 3)));
        // Two requests: a "$batch" map carrying three records (ids 1 to 3), then a single record
        // with id 4.
        for (Map<String, Object> data : Arrays.asList(map("$batch", batch), map("id", 4))) {
            System.out.println("route " + Json.toString(data) + " -> " + api.route(data));
        }
        // Walks the stream rows in id order: each pass asks for the first id above the last one
        // seen, and the loop stops when nextStream returns 0.
        for (long id = 0; (id = nextStream(id)) != 0;) {
            Map<String, Object> state = service.getState(id);
            // Polls every 100 ms for at most 600 rounds, about 60 seconds, while the state is C or
            // R; the last state read is printed even if it never left them.
            for (int i = 0; i < 600 && ("C".equals(state.get("state")) || "R".equals(state.get("state"))); i++) {
                Thread.sleep(100);
                state = service.getState(id);
            }
            System.out.println("stream " + state);
        }
        // Reads the target table back in id order to show what the flow wrote.
        try (Connection cn = DriverManager.getConnection(SYSTEM_URL); Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("SELECT id, name, amount FROM tgt ORDER BY id")) {
            while (rs.next()) {
                System.out.println("tgt row: " + rs.getInt(1) + ", " + rs.getString(2) + ", " + rs.getBigDecimal(3));
            }
        }
        IscDataLoadServiceImpl loader = new IscDataLoadServiceImpl();
        // Runs the load outside any flow on connector sys1, with one record keyed by id 1 and
        // amount 9.
        System.out.println("invoke -> " + loader.invoke(map("id", 1, "name", "apple", "amount", 9), load, "sys1"));
        // invokeX takes a list: id 5 is in neither table, while id 2 is also one of the records
        // the flow carried.
        System.out.println("invokeX -> " + loader.invokeX(List.of(map("id", 5, "name", "kiwi", "amount", 1.5),
                map("id", 2, "name", "pear", "amount", 6)), load, "sys1"));
    }

    /**
     * The id of the next stream created after the given one, 0 when none.
     */
    private static long nextStream(long after) throws Exception {
        // Selects the smallest fid above after, so repeated calls visit each stream once.
        try (Connection cn = kd.bos.db.tx.TX.getConnection("ISCB", true); Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("SELECT fid FROM t_iscx_datax_stream WHERE fid > " + after + " ORDER BY fid")) {
            // 0 means no further stream, so a stream with id 0 could not be told apart from the
            // end.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Creates an entity object, gives it a fresh long id, sets props as name/value pairs and saves
     * it through ConnectorUtil; an odd count of props throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static DynamicObject save(String entity, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", IDService.get().genLongId());
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        ConnectorUtil.save(obj);
        return obj;
    }

    /**
     * Builds an insertion-ordered map from key/value pairs, e.g. map("a", 1, "b", 2) gives {a=1,
     * b=2}; a repeated key keeps its last value and a non-String key throws ClassCastException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * One field description of a data table; key sets primary_key.
     */
    private static Map<String, Object> field(String name, String type, boolean key) {
        return map("name", name, "type", type, "primary_key", key);
    }

    /**
     * Loads the stored resource row and turns it into the map form used in details; readers and
     * consumers take the resource id from its "id" entry.
     */
    private static Map<String, Object> ref(long resId) {
        return ResEditorUtil.toMap(BusinessDataServiceHelper.loadSingle(resId, "iscx_resource"));
    }
}
