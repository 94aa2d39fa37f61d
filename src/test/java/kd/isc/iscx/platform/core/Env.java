/*
 * Shared fixture for all test classes. Its static block creates src and tgt in an in-memory H2
 * database, fills src with 80 rows, and saves a catalog, connector "sys" at that URL, and the base
 * resources. Helpers turn alternating key/value arguments into maps and compose resources, nodes,
 * edges and stored flows, each with a number made unique by uniq. Queries go to H2 through rows or
 * to the platform database through iscbRows, and await polls a stream until it settles.
 */
package kd.isc.iscx.platform.core;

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
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

/**
 * What the tests share: the platform's rows (catalog, connector "sys" to a second database),
 * a source table src, a target table tgt, the resources over them, and flows built from them.
 */
public class Env {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open. Every sql
     * and rows call closes its connection, so without it the tables would vanish between calls.
     */
    public static final String URL = "jdbc:h2:mem:sys_test;DB_CLOSE_DELAY=-1";
    /**
     * Catalog row used as the scope of every resource res creates.
     */
    public static DynamicObject catalog;
    /** Models: rec (the event record), tgt (table tgt), result (what a load did). */
    public static long rec, tgt, result, event, reader, load;
    /**
     * Counter behind uniq; starts at 0 and is only changed under the class lock.
     */
    private static int seq;

    static {
        // Order matters here: the catalog must exist before any res call, and rec and tgt before
        // the resources that ref them.
        sql("CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(50), qty INT, price DECIMAL(10,2))",
                "CREATE TABLE tgt (id INT PRIMARY KEY, name VARCHAR(50), amount DECIMAL(12,2))");
        for (int i = 1; i <= 80; i++) {
            // Row i has name "n" + i, qty i and price 2.50, so the reader yields amount 2.5 * i;
            // for example, id 5 gives 12.5.
            sql("INSERT INTO src VALUES (" + i + ", 'n" + i + "', " + i + ", 2.50)");
        }
        catalog = save("iscx_res_catalog", "number", "env", "name", "测试方案", "type", "Solution");
        save("iscx_connector", "number", "sys", "name", "测试系统", "url", URL);
        rec = res("DataTable", "rec", map("fields", List.of(field("id", "int", true))));
        tgt = res("DataTable", "tgt", map("table_name", "tgt",
                "fields", List.of(field("id", "int", true), field("name", "string", false), field("amount", "decimal", false))));
        result = res("DataTable", "result",
                map("fields", List.of(field("id", "int", false), field("type", "string", false), field("message", "string", false))));
        event = res("DataEventModel", "event", map("input", ref(rec), "output", ref(rec)));
        reader = res("SqlDataReader", "reader", map("input", ref(rec), "output", ref(tgt), "params", List.of("id"),
                "sql", "SELECT id, name, qty * price AS amount FROM src WHERE id = ?"));
        // The default load used by pipeline: _SAVE with batches of 2.
        load = tableLoad("_SAVE", 2);
    }

    /**
     * Loads the tgt model into result, with id as the judge field and name and amount mapped; only
     * the operation and batch size vary.
     */
    public static long tableLoad(String operation, int batchSize) {
        return res("DataTableLoad", "load", map("input", ref(tgt), "output", ref(result), "operation", operation,
                "batch_size", batchSize, "fields", List.of(map("name", "id", "judge", true), map("name", "name"), map("name", "amount"))));
    }

    public static void sql(String... statements) {
        // Statements run in order on one connection. The first failure stops the rest and is
        // rethrown wrapped in IllegalStateException.
        try (Connection cn = DriverManager.getConnection(URL); Statement st = cn.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<List<Object>> rows(String query) {
        try {
            return rows(DriverManager.getConnection(URL), query);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of the platform's own database. */
    public static List<List<Object>> iscbRows(String query) {
        // Same row reading as for H2, but on the connection TX hands out for "ISCB".
        return rows(TX.getConnection("ISCB", true), query);
    }

    private static List<List<Object>> rows(Connection connection, String query) {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // The try-with-resources closes the passed connection too, so callers hand it over. An
        // empty result gives an empty list, and each row holds its column values in select order.
        try (Connection cn = connection; Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static DynamicObject save(String entity, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // A fresh long id is set before the properties, so an "id" among props replaces it. Props
        // must come in name/value pairs, and names must be Strings.
        obj.set("id", IDService.get().genLongId());
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        ConnectorUtil.save(obj);
        return obj;
    }

    public static synchronized String uniq(String prefix) {
        // Synchronized so concurrent callers never share a number. The first call, uniq("rec") in
        // the static block, returns "rec_1".
        return prefix + "_" + (++seq);
    }

    /** A resource with a unique number; its name is the given number. */
    public static long res(String type, String number, Map<String, Object> details) {
        // The number gets a unique suffix while the name stays bare; rec, for example, is created
        // with number "rec_1" and name "rec".
        return ResEditorUtil.createResource(type, uniq(number), number, null, catalog, details);
    }

    public static Map<String, Object> ref(long id) {
        // Loads the iscx_resource row by id and converts it with toMap; tests use the result as an
        // input or output value.
        return ResEditorUtil.toMap(BusinessDataServiceHelper.loadSingle(id, "iscx_resource"));
    }

    public static Map<String, Object> field(String name, String type, boolean key) {
        return map("name", name, "type", type, "primary_key", key);
    }

    public static Map<String, Object> map(Object... kv) {
        // LinkedHashMap keeps insertion order, which the tests' toString comparisons rely on. A
        // repeated key keeps its first position but takes the later value.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A node bound to connector "sys". */
    public static Map<String, Object> node(String id, long resId, Object... more) {
        // Extra settings are put after the defaults, so they can also replace id, name or details.
        Map<String, Object> node = map("id", id, "name", "n" + id,
                "details", map("resource", map("id", resId), "connctor_binding", List.of(map("system_number", "sys", "system_connector", "sys"))));
        node.putAll(map(more));
        return node;
    }

    public static Map<String, Object> end(String id) {
        return map("id", id, "name", "end", "type", "End");
    }

    public static Map<String, Object> edge(String from, String to, Object... more) {
        Map<String, Object> edge = map("src_node_id", from, "dst_node_id", to);
        edge.putAll(map(more));
        return edge;
    }

    /** The usual flow: event 1 → reader 2 → batch load 3 → end 4. */
    public static String pipeline(long loadId, Object... settings) {
        // Node 3 runs in batch_mode; settings become top-level keys of the flow JSON.
        return flow(List.of(node("1", event), node("2", reader), node("3", loadId, "batch_mode", true), end("4")),
                List.of(edge("1", "2"), edge("2", "3"), edge("3", "4")), settings);
    }

    /** Stores a flow definition with the settings and an enabled trigger on event; returns the trigger number. */
    public static String flow(List<Map<String, Object>> nodes, List<Map<String, Object>> edges, Object... settings) {
        Map<String, Object> json = map(settings);
        // The diagram is put after the settings, so a setting named "diagram" is overwritten.
        json.put("diagram", map("define", map("nodes", nodes, "edges", edges)));
        DynamicObject def = save("iscx_data_flow_define", "number", uniq("flow"), "name", "flow", "define_json_tag", Json.toString(json));
        String trigger = uniq("trigger");
        // The trigger is bound to the shared event model and enabled, so it can start streams at
        // once.
        save("iscx_data_flow_trigger", "number", trigger, "data_flow_def", def.getPkValue(), "event_model", event, "enable", true);
        return trigger;
    }

    public static long flowId(String trigger) {
        // Maps the trigger number to its id, then reads the definition id stored on the trigger
        // row.
        return BusinessDataServiceHelper.loadSingle(kd.isc.iscx.platform.core.res.runtime.DataFlowHelper.getIdByNumber(trigger),
                "iscx_data_flow_trigger").getLong("data_flow_def");
    }

    public static List<Map<String, Object>> records(Integer... ids) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Integer id : Arrays.asList(ids)) {
            list.add(map("id", id));
        }
        return list;
    }

    /** The stream's state once it has left C and R and its job has ended (bounded wait). */
    public static Map<String, Object> await(long streamId) {
        IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();
        Map<String, Object> state = service.getState(streamId);
        // Polls every 100 ms, at most 600 times (about a minute), while the state is C or R or a
        // job still exists for the stream. After the bound it returns the last state read, so a
        // stuck stream fails the caller's assertion instead of hanging.
        for (int i = 0; i < 600 && ("C".equals(state.get("state")) || "R".equals(state.get("state")) || JobEngine.getJob(streamId) != null); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            state = service.getState(streamId);
        }
        return state;
    }
}
