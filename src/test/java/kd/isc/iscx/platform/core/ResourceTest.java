/*
 * Tests resource metadata. It covers the type group list, ResourceFactory turning runtime rows
 * into typed Resource objects, and the editor's create, update and extend cycle. It also covers
 * CommonUtil's map and date helpers and StructSchema's narrowing, field lookup and refusals. All
 * resources come from Env and share its catalog scope.
 */
package kd.isc.iscx.platform.core;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.ResourceFactory;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dp.SqlDataReader;
import kd.isc.iscx.platform.core.res.meta.ds.DataTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.EntityLoad;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.meta.event.DataEventModel;

public class ResourceTest {

    @Test
    public void groupsFollowTheirIndexes() {
        // The group list has a fixed order, and each group also has a display text and a code.
        assertEquals(List.of("data_model", "data_extraction", "data_mapping", "value_conversion", "data_loading", "event_model",
                "data_weaving", "public_functions"), ResourceTypeGroup.getResourceTypeList());
        assertEquals("数据加载", ResourceTypeGroup.loadKDString("data_loading"));
        assertEquals("EventModel", ResourceTypeGroup.getGroupCode("event_model"));
    }

    @Test
    public void factoryBuildsEachTypeFromItsRow() {
        long entity = res("EntityLoad", "entity", map("input", ref(tgt), "output", ref(result), "fields", List.of(map("name", "id"))));
        long notice = res("NoticeSend", "notice", map("content", "x"));
        Object[][] expected = {{tgt, DataTable.class}, {event, DataEventModel.class}, {reader, SqlDataReader.class},
                {load, DataTableLoad.class}, {entity, EntityLoad.class}, {notice, NoticeSend.class}};
        for (Object[] e : expected) {
            // Each resource is rebuilt from its iscx_resource_rtm row and must get the expected
            // class plus the shared catalog's id and name.
            Resource r = new ResourceFactory().create(BusinessDataServiceHelper.loadSingle(e[0], "iscx_resource_rtm"));
            assertEquals(e[1], r.getClass());
            assertEquals(catalog.getPkValue(), r.getScopeId());
            assertEquals("测试方案", r.getCatalogName());
        }
        DataTable table = (DataTable) ResourceUtil.getResource(tgt);
        // The name comes from res's bare number. tgt was given table_name "tgt", three fields and
        // id as primary key.
        assertEquals("tgt", table.getName());
        assertEquals("tgt", table.getTableName());
        assertEquals(3, table.getDataType().fieldCount());
        assertEquals("id", table.getDataType().getPrimaryKey().getName());
        assertTrue(((EntityLoad) ResourceUtil.getResource(entity)).getResourceType().isExtensible());
    }

    @Test
    public void editorCreatesUpdatesAndExtends() {
        Map<String, Object> details = map("input", ref(rec), "output", ref(tgt), "sql", "SELECT 1", "params", List.of("id"));
        // The editor stores the input model's id in input_data_model and records two dependencies,
        // rec and tgt.
        long id = res("SqlDataReader", "edited", details);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        assertEquals(rec, row.getLong("input_data_model"));
        assertEquals(2, row.getDynamicObjectCollection("res_depends").size());
        String number = row.getString("number");
        try {
            // Reusing an existing number is refused with a message that names it.
            ResEditorUtil.createResource("SqlDataReader", number, "again", null, catalog, details);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains(number));
        }

        details.put("sql", "SELECT 2");
        // The update bumps version to 2 and applies the new name.
        ResEditorUtil.updateResource(row, number, ResEditorUtil.toMap("renamed"), null, catalog, details);
        row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        assertEquals(2, row.get("version"));
        assertEquals("renamed", row.getString("name"));

        Map<String, Object> extended = map("input", ref(rec), "output", ref(rec), "sql", "SELECT 2");
        // Only the differences from the stored details reach extensions_tag: output now points at
        // rec, and params, absent from extended, is stored as null. Merging them back reproduces
        // extended exactly.
        ResEditorUtil.extendsResource(row, extended, details);
        row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        assertEquals(map("output", map("id", rec, "number", ref(rec).get("number"), "name", "rec"), "params", null),
                Json.toObject(row.getString("extensions_tag")));
        assertEquals(extended.toString(), ResourceUtil.getMergedDetails(row).toString());

        Map<String, Object> io = map();
        // The data provider's input and output model ids are copied into io.
        ResEditorUtil.setInputAndOutputFromDataProvider(io, id);
        assertEquals(map("input_data_model", rec, "output_data_model", tgt), io);
        try {
            // toMap refuses a catalog row, naming its entity in the message.
            ResEditorUtil.toMap(catalog);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("iscx_res_catalog"));
        }
    }

    @Test
    public void commonUtilHelpers() {
        // The key is the string form of each item's "no" value, so 1 becomes "1"; a non-list
        // argument yields an empty map.
        assertEquals(map("1", map("no", 1), "b", map("no", "b")), CommonUtil.convertToMap(List.of(map("no", 1), map("no", "b")), "no"));
        assertTrue(CommonUtil.convertToMap("x", "no").isEmpty());
        Map<String, Object> m = map();
        // The string "true" is stored as Boolean true and false is skipped. 5L is stored as the
        // string "5", and null is skipped.
        CommonUtil.putIfValueIsTrue("true", m, "t");
        CommonUtil.putIfValueIsTrue(false, m, "f");
        CommonUtil.putIfValueIsNotNull(5L, m, "n");
        CommonUtil.putIfValueIsNotNull(null, m, "z");
        assertEquals(map("t", true, "n", "5"), m);
        // now-style expressions become <%NOW±n Unit%> with a capitalised plural unit; #{today}
        // does not match and is returned unchanged.
        assertEquals("<%NOW-1 Days%>", CommonUtil.setDateFormat("#{now-1day}"));
        assertEquals("<%NOW+2 Hours%>", CommonUtil.setDateFormat("#{now+2hour}"));
        assertEquals("#{today}", CommonUtil.setDateFormat("#{today}"));
    }

    @Test
    public void structSchemaNarrowsFindsAndRefuses() {
        long line = res("DataTable", "line", map("fields", List.of(field("sku", "string", true), field("qty", "int", false))));
        // Fields: a long key, an mlstring, an entries list with its own fields, and a ref to the
        // line model.
        StructSchema schema = new StructSchema(map("fields", List.of(field("id", "long", true), field("title", "mlstring", false),
                map("name", "lines", "type", "entries", "fields", List.of(field("qty", "int", false))),
                map("name", "item", "type", "ref", "ref", ref(line)))));
        // narrow keeps the declared fields and "#", drops "other", converts "7" to Long and
        // narrows each entry by its sub-fields.
        StructValue v = schema.narrow(map("id", "7", "other", 1, "#", 0, "lines", List.of(map("qty", 2))));
        assertEquals("{id=7, #=0, lines=[{qty=2}]}", v.toString());
        assertEquals(Long.class, v.get("id").getClass());
        assertEquals("qty", schema.findField("lines.qty").getName());
        // Dotted paths reach an mlstring's GLang part, an entries sub-field and a field of the
        // referenced model. An unknown sub-field gives null, and queryEntriesKey lists only the
        // entries field.
        assertEquals("GLang", schema.findField("title.GLang").getName());
        assertEquals("sku", schema.findField("item.sku").getName());
        assertNull(schema.findField("lines.none"));
        assertEquals(List.of("lines"), List.copyOf(schema.queryEntriesKey().keySet()));
        try {
            // An unconvertible value raises IllegalArgumentException naming it, and a schema with
            // two fields named "a" is refused.
            schema.narrow(map("id", "seven"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("seven"));
        }
        try {
            new StructSchema(map("fields", List.of(field("a", "int", false), field("a", "string", false))));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("重复"));
        }
    }
}
