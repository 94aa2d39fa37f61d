/*
 * Tests the load service and the SQL reader over connector "sys". invoke takes one record and
 * invokeX a list, and both return result maps carrying the record's id, a type and a message.
 * Afterwards tgt is read back to confirm what was written. Ids 101 to 112 keep these rows apart
 * from the stream tests, and within tableLoadFollowsItsDataAction each assertion depends on rows
 * written by the ones before.
 */
package kd.isc.iscx.platform.core;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataReader;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.service.IscDataLoadServiceImpl;

public class LoadTest {

    private final IscDataLoadServiceImpl service = new IscDataLoadServiceImpl();

    @Test
    public void readerReadsTheRowItsInputSelects() {
        AbstractDataReader r = (AbstractDataReader) ResourceUtil.getResource(reader);
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        try (ConnectionWrapper cn = Connector.get("sys").getConnection()) {
            // Id 5 yields qty 5 * 2.50 = 12.5. Id 999 matches no src row and leaves output
            // untouched.
            r.doRead(null, cn, map("id", 5), output);
            assertEquals("{id=5, name=n5, amount=12.5}", output.toString());
            output.clear();
            r.doRead(null, cn, map("id", 999), output);
            assertTrue(output.isEmpty());
        }
    }

    /**
     * Joins each result as "id:type" with single spaces, in the order invokeX returns them.
     */
    private String types(long loadRes, Map<?, ?>... records) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> out : service.invokeX(List.of((Map<String, Object>[]) records), loadRes, "sys")) {
            sb.append(out.get("id")).append(':').append(out.get("type")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void tableLoadFollowsItsDataAction() {
        // _INSERT adds 101 and 102. Sending 101 again gives NOP and keeps amount 1, while 103 is
        // new.
        long insert = tableLoad("_INSERT", 10);
        assertEquals("101:INSERT 102:INSERT", types(insert, row(101, 1), row(102, 2)));
        assertEquals("101:NOP 103:INSERT", types(insert, row(101, 9), row(103, 3)));
        // _UPDATE changes 101 to 5 but skips the missing 104. _SAVE updates 102 to 6 and inserts
        // 104. _UPSERT reports SAVE for both 103 and 105, and the unchecked insert adds 106.
        assertEquals("101:UPDATE 104:NOP", types(tableLoad("_UPDATE", 10), row(101, 5), row(104, 4)));
        assertEquals("102:UPDATE 104:INSERT", types(tableLoad("_SAVE", 10), row(102, 6), row(104, 4)));
        assertEquals("103:SAVE 105:SAVE", types(tableLoad("_UPSERT", 10), row(103, 7), row(105, 5)));
        assertEquals("106:INSERT", types(tableLoad("_INSERT_WITHOUT_CHECK", 10), row(106, 6)));
        assertEquals("[[101, 5.00], [102, 6.00], [103, 7.00], [104, 4.00], [105, 5.00], [106, 6.00]]",
                rows("SELECT id, amount FROM tgt WHERE id BETWEEN 101 AND 106 ORDER BY id").toString());

        // 101 already exists, so _INSERT skips it with a message and its amount stays 5.00.
        Map<String, Object> single = service.invoke(row(101, 8), insert, "sys");
        assertEquals("NOP", single.get("type"));
        assertEquals("忽略已存在的数据", single.get("message"));
        // Id is only the judge and amount has update false, so no field is left to change; the
        // call returns a message instead of throwing.
        long keepAll = res("DataTableLoad", "keep", map("input", ref(tgt), "output", ref(result), "batch_size", 10,
                "fields", List.of(map("name", "id", "judge", true), map("name", "amount", "update", false))));
        assertEquals("没有可修改的字段", service.invoke(row(101, 1), keepAll, "sys").get("message"));
        // With both id and name as judges, row(101, 2) matches on id 101 and name "n101" and
        // updates; 107 and 108 match nothing and insert.
        long twoKeys = res("DataTableLoad", "keys", map("input", ref(tgt), "output", ref(result), "batch_size", 10,
                "fields", List.of(map("name", "id", "judge", true), map("name", "name", "judge", true), map("name", "amount"))));
        assertEquals("107:INSERT 101:UPDATE 108:INSERT", types(twoKeys, row(107, 1), row(101, 2), row(108, 3)));
    }

    private static Map<String, Object> row(int id, int amount) {
        return map("id", id, "name", "n" + id, "amount", amount);
    }

    @Test
    public void tableLoadRefusesBadBatches() {
        // The cases, in order: a missing key value, a key repeated within one batch, the _DELETE
        // operation, a second unchecked insert hitting the database's primary key, and a
        // non-integer id. Each message must contain the given text.
        assertRefused(() -> service.invoke(map("name", "x", "amount", 1), load, "sys"), "字段（id）没有赋值");
        assertRefused(() -> service.invokeX(List.of(row(110, 1), row(110, 2)), load, "sys"), "重复值（110）");
        assertRefused(() -> service.invoke(row(111, 1), tableLoad("_DELETE", 10), "sys"), "不支持的类型：_DELETE");
        long noCheck = tableLoad("_INSERT_WITHOUT_CHECK", 10);
        service.invoke(row(112, 1), noCheck, "sys");
        assertRefused(() -> service.invoke(row(112, 1), noCheck, "sys"), "PRIMARY KEY");
        assertRefused(() -> service.invoke(map("id", "abc"), load, "sys"), "abc");
    }

    private static void assertRefused(Runnable call, String text) {
        // Passes only when the call throws a RuntimeException whose message contains text. fail
        // throws AssertionError, which is not caught here, so a call that succeeds still fails the
        // test.
        try {
            call.run();
            fail(text);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void entityLoadSavesSingleRecordsAndBatches() {
        long model = res("DataTable", "customer", map("fields", List.of(field("id", "int", true), field("name", "string", false))));
        // The model resource's unique number doubles as the H2 table name, so each run gets its
        // own table.
        String table = ResourceUtil.getResource(model).getNumber();
        sql("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(50))");
        List<Map<String, Object>> fields = List.of(map("name", "id", "judge", true), map("name", "name", "required", true));
        long single = res("EntityLoad", "single", map("input", ref(model), "output", ref(result), "fields", fields));
        long batch = res("EntityLoad", "batch", map("input", ref(model), "output", ref(result), "fields", fields, "batch_size", 2));

        // Saving id 1 twice inserts and then updates. Id 2 without the required name is refused,
        // and the batch of two then inserts 2 and updates 1.
        assertEquals("INSERT", service.invoke(map("id", 1, "name", "a"), single, "sys").get("type"));
        assertEquals("UPDATE", service.invoke(map("id", 1, "name", "b"), single, "sys").get("type"));
        assertRefused(() -> service.invoke(map("id", 2), single, "sys"), "必录字段（name）");
        assertEquals("2:INSERT 1:UPDATE", types(batch, map("id", 2, "name", "c"), map("id", 1, "name", "d")));
        assertEquals("[[1, d], [2, c]]", rows("SELECT id, name FROM " + table + " ORDER BY id").toString());
        // A proxy_user template over an unknown variable makes the call fail, and the unchanged
        // table shows nothing was written.
        long badUser = res("EntityLoad", "bad_user", map("input", ref(model), "output", ref(result), "fields", fields,
                "proxy_user", "#{no_such_var.name}"));
        assertRefused(() -> service.invoke(map("id", 3, "name", "e"), badUser, "sys"), "no_such_var");
        assertEquals("[[1, d], [2, c]]", rows("SELECT id, name FROM " + table + " ORDER BY id").toString());

        // Each option is a template over record values. Putting one on a batch_mode node makes
        // building the flow definition fail with the listed message.
        for (Object[] option : new Object[][] {{"proxy_user", "#{name}", "动态代理用户"}, {"operation_options", "{\"mode\":\"#{id}\"}", "动态参数"}}) {
            long dynamic = res("EntityLoad", "dynamic", map("input", ref(model), "output", ref(result), "fields", fields,
                    "batch_size", 2, option[0], option[1]));
            String trigger = flow(List.of(node("1", event), node("2", dynamic, "batch_mode", true), end("3")),
                    List.of(edge("1", "2"), edge("2", "3")));
            assertRefused(() -> DataFlowDefine.get(flowId(trigger)), (String) option[2]);
        }
    }
}
