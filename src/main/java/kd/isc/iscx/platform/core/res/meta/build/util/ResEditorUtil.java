/*
 * Creates, updates and extends resource rows of entity iscx_resource. Every create overload
 * funnels into createRes, which resolves the scope from the catalog and uses direct SQL to check
 * that no resource of the same type and number exists in that scope. createRes then fills the row
 * from the arguments and the details JSON, derives input and output data model ids and dependency
 * entries from details, and saves through ConnectorUtil. updateResource repeats the scope and
 * uniqueness steps while excluding the row's own id, and bumps the version. extendsResource stores
 * only the difference from the original details.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class ResEditorUtil {
    /**
     * Wraps the single name in a language map via toMap and returns the id of the saved row, which
     * is the generated id because no params are passed.
     */
    public static long createResource(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject res = createResourceDynamic(type, number, toMap(name), remark, catalog, details);
        return res.getLong("id");
    }

    /**
     * 字符串名称转MAP:GLang=xxx,语种编码=xxx;
     */
    public static Map<String, String> toMap(String name) {
        // The same text is stored under GLang and under the current language's enum name, so both
        // entries show it and other languages stay unset.
        Map<String, String> map = new HashMap<>(4);
        map.put("GLang", name);
        map.put(Lang.get().name(), name);
        return map;
    }

    /**
     * 保存资源
     *
     * @param type    资源类型编码
     * @param number  自定义的编码，必须唯一
     * @param name    自定的名字
     * @param remark  备注
     * @param catalog 目录
     * @param details 详细信息
     * @return 资源
     */
    public static long createResource(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject res = createResourceDynamic(type, number, name, remark, catalog, details);
        return res.getLong("id");
    }

    public static long createResourceWithParam(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        // params may carry customResId, which replaces the generated id, and source_app; the other
        // overloads pass an empty map, so neither override applies there.
        DynamicObject res = createRes(type, number, name, remark, catalog, details, params);
        return res.getLong("id");
    }

    /**
     * 保存资源
     *
     * @param type    资源类型的编码
     * @param number  自定义的编码，必须唯一
     * @param name    自定的名字
     * @param remark  备注
     * @param catalog 目录 id+name
     * @param details 详细信息
     * @return 资源
     */
    public static DynamicObject createResourceDynamic(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details) {
        return createRes(type, number, toMap(name), remark, catalog, details, Collections.emptyMap());
    }


    /**
     * 保存资源
     *
     * @param type    资源类型的编码
     * @param number  自定义的编码，必须唯一
     * @param name    自定的名字
     * @param remark  备注
     * @param catalog 目录 id+name
     * @param details 详细信息
     * @return 资源
     */
    public static DynamicObject createResourceDynamic(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        return createRes(type, number, name, remark, catalog, details, Collections.emptyMap());
    }

    private static DynamicObject createRes(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        // Scope resolution and the uniqueness check run before any row is built, so an invalid
        // catalog or a duplicate number throws without creating anything.
        DynamicObject scope = getScope(catalog);
        uniqueCheck(type, number, scope);

        DynamicObject res = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
        res.set("id", IDService.get().genLongId());
        // The type argument is used as the key to load the iscx_resource_type row.
        res.set("type", BusinessDataServiceHelper.loadSingle(type, "iscx_resource_type"));

        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));
        res.set("details_tag", Json.toString(details));
        // New rows start at version 1 and unextended, and is_valid is true only for non-null,
        // non-empty details.
        res.set("version", 1);
        res.set("is_extended", Boolean.FALSE);
        res.set("is_valid", isValid(details));

        RequestContext ctx = RequestContext.get();
        res.set("dev_tenant", ctx.getTenantId());
        res.set("creator_id", ctx.getCurrUserId());

        setResourceDepends(res, details);
        // Runs after the generated id is set, so a customResId for which D.l is non-zero replaces
        // that id; the earlier uniqueness check does not consider the id.
        setResByParams(params, res);

        ConnectorUtil.save(res);

        return res;
    }

    private static void setResByParams(Map<String, Object> params, DynamicObject res) {
        // A customResId for which D.l gives 0 is treated as absent and leaves the generated id in
        // place.
        if (D.l(params.get("customResId")) != 0) {
            res.set("id", D.l(params.get("customResId")));
        }
        if (D.s(params.get("source_app")) != null) {
            res.set("source_app", D.s(params.get("source_app")));
        }
    }

    private static void setResourceDepends(DynamicObject res, Map<String, Object> details) {
        DynamicObjectCollection c = res.getDynamicObjectCollection("res_depends");
        // Clearing first makes the collection mirror exactly the current details, so an update
        // replaces dependencies rather than appending to them.
        c.clear();

        for (DynamicObject d : ResourceUtil.getDepends(details)) {
            DynamicObject obj = new DynamicObject(c.getDynamicObjectType());
            obj.set("fbasedataid", d);
            c.add(obj);
        }
    }

    private static boolean isValid(Map<String, Object> details) {
        return details != null && !details.isEmpty();
    }

    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, DynamicObject data_provider) {
        // Copies the provider's stored model ids into details under the explicit keys that
        // getInputModel and getOutputModel check first, so they override any input, output or
        // data_model entries.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(data_provider.get("id"),
                "iscx_resource",
                "input_data_model,output_data_model"
        );

        details.put("input_data_model", res.get("input_data_model"));
        details.put("output_data_model", res.get("output_data_model"));
    }

    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, long data_provider) {
        // Same as the overload above, but takes the provider id directly instead of reading it
        // from a DynamicObject.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(data_provider,
                "iscx_resource",
                "input_data_model,output_data_model"
        );

        details.put("input_data_model", res.get("input_data_model"));
        details.put("output_data_model", res.get("output_data_model"));
    }

    private static DynamicObject getScope(DynamicObject catalog) {
        String catalogType = D.s(catalog.get("type"));
        // A Module's scope is its parent catalog, while Solution and Common catalogs are their own
        // scope; any other type throws KDBizException naming the catalog and its type.
        if ("Module".equals(catalogType)) {
            return catalog.getDynamicObject("parent");
        } else if ("Solution".equals(catalogType)) {
            return catalog;
        } else if ("Common".equals(catalogType)) {
            return catalog;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("目录（%1$s）的类别是“%2$s”，其下不可添加资源。", "ResEditorUtil_0", "isc-iscx-platform-core", new Object[0]),
                    catalog.get("name"), catalogType));
        }
    }

    private static Object getOutputModel(Map<String, Object> details) {
        // The lookup order is the explicit output_data_model key, then output.id, then
        // data_model.id, and otherwise 0L; for details {output: {id: 9}, data_model: {id: 7}} the
        // output model comes from output.id.
        Object id = details.get("output_data_model");
        if (id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "output", "id");
        if (id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if (id != null) {
            return D.l(id);
        }
        return 0L;
    }

    private static Object getInputModel(Map<String, Object> details) {
        // Mirrors getOutputModel with input keys, so a details map holding only data_model.id
        // gives the same id for input and output.
        Object id = details.get("input_data_model");
        if (id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "input", "id");
        if (id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if (id != null) {
            return D.l(id);
        }
        return 0L;
    }

    /**
     * 唯一性校验
     *
     * @param type 资源类型编码
     * @param number 资源编码
     * @param scope 应用
     */
    private static void uniqueCheck(String type, String number, DynamicObject scope) {
        // A null scope, for example a Module catalog without a parent, is reported as an
        // IscBizException naming the resource number.
        if (scope == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。", "ResEditorUtil_1", "isc-iscx-platform-core", new Object[0]), number));
        } else {

            String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=?";
            // Opens an ISCB connection through TX and always closes it in finally, whether the
            // check passes or throws.
            Connection cn = TX.getConnection("ISCB", true);

            try {
                List<Object> params = D.asList(new Object[]{scope.getLong("id"), number, type});
                List<Integer> types = D.asList(new Integer[]{Types.BIGINT, Types.VARCHAR, Types.VARCHAR});
                // A returned row, as judged by D.x on the scalar, means a resource with this
                // scope, number and type already exists, so creation is refused.
                if (D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。", "ResEditorUtil_2", "isc-iscx-platform-core", new Object[0]), scope.get("name"), number));
                }
            } finally {
                DbUtil.close(cn);
            }

        }
    }


    private static void uniqueCheck(String type, String number, long excludeId, DynamicObject scope) {
        if (scope == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。", "ResEditorUtil_1", "isc-iscx-platform-core", new Object[0]), number));
        } else {

            // Same check as above plus fid != ?, so the resource being updated can keep its own
            // number without conflicting with itself.
            String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=? AND fid != ?";
            Connection cn = TX.getConnection("ISCB", true);

            try {
                List<Object> params = D.asList(new Object[]{scope.getLong("id"), number, type, excludeId});
                List<Integer> types = D.asList(new Integer[]{Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT});
                if (D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。", "ResEditorUtil_2", "isc-iscx-platform-core", new Object[0]), scope.get("name"), number));
                }
            } finally {
                DbUtil.close(cn);
            }

        }
    }

    public static Map<String, Object> toMap(DynamicObject f7) {
        // Null maps to null; only iscx_resource rows become a reference map with $ref true, type,
        // id, number and name, and any other entity type throws.
        if (f7 == null)
            return null;
        String entity = f7.getDataEntityType().getName();
        if ("iscx_resource".equals(entity)) {
            Map<String, Object> ref = new HashMap<>(8);
            ref.put("$ref", Boolean.TRUE);
            ref.put("type", entity);
            ref.put("id", f7.get("id"));
            ref.put("number", f7.get("number"));
            ref.put("name", f7.getString("name"));
            return ref;
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("不允许引用基础资料类型（%s）。", "ResEditorUtil_3", "isc-iscx-platform-core", new Object[0]), entity));
    }

    public static void updateResource(DynamicObject res, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject scope = getScope(catalog);
        // Uniqueness is checked against the stored type.number while excluding this row's own
        // primary key.
        uniqueCheck(res.getString("type.number"), number, D.l(res.getPkValue()), scope);

        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("details_tag", Json.toString(details));
        res.set("is_valid", isValid(details));
        // Each update bumps the version by one, so 3 becomes 4; type, tenant, creator and
        // is_extended are left untouched.
        res.set("version", D.i(res.get("version")) + 1);
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));

        setResourceDepends(res, details);

        ConnectorUtil.save(res);
    }

    public static void extendsResource(DynamicObject ext, Map<String, Object> details, Map<String, Object> originalDetails) {
        // Only the difference between details and originalDetails is stored as extensions_tag, but
        // setResourceDepends rebuilds dependencies from the full details.
        Map<String, Object> extDetails = ResourceUtil.calcDiff(details, originalDetails);

        ext.set("extensions_tag", Json.toString(extDetails));
        RequestContext ctx = RequestContext.get();
        // The extending tenant is recorded separately from dev_tenant, which is set only at
        // creation.
        ext.set("ext_tenant", ctx.getTenantId());
        ext.set("is_extended", Boolean.TRUE);

        setResourceDepends(ext, details);

        ConnectorUtil.save(ext);
    }
}
