/*
 * Describes a structure data type as an ordered list of named fields, built either from a details
 * map holding a fields list or from ready-made Field objects. Both constructors fill a
 * name-to-field map, reject duplicate names and collect the primary-key fields. A single key is
 * kept only when exactly one field is marked. Fields can be looked up by index, by name, or by a
 * dotted path that descends through nested structures, referenced entities, list element types and
 * multi-language strings. narrow turns a plain map into a StructValue bound to this schema.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class StructSchema implements DataType {

	/**
	 * A read-only list in declared order, which is the index used by getField(int) and fieldCount.
	 */
	private List<Field> fields;
	/**
	 * Holds every field marked as primary key; it is set as a side effect of findPrimaryKey.
	 */
	private List<Field> pk_fields;
	/**
	 * Maps name to field; a repeated name overwrites the earlier entry, which is how duplicates
	 * are detected.
	 */
	private Map<String, Field> mapping;
	private Field primaryKey; // 单级主键。如果有多主键，则不生成

	@SuppressWarnings("unchecked")
	public StructSchema(Map<String, Object> field) {
		// With no field list, there are no fields and no key fields.
		List<Map<String, Object>> list = (List<Map<String, Object>>) field.get("fields");
		if (list == null || list.isEmpty()) {
			this.fields = Collections.emptyList();
			this.mapping = Collections.emptyMap();
			this.pk_fields = Collections.emptyList();
			primaryKey = null;
		}else {
			List<Field> fields = new ArrayList<Field>(list.size());
			Map<String, Field> mapping = new HashMap<String, Field>(list.size());
			// The list and the map are filled in one pass, so a name that appears twice leaves the
			// map one entry shorter than the list.
			this.initFieldMapping(list,fields,mapping);
			this.checkDuplicatedFields(fields,mapping);
			// findPrimaryKey must run after the fields are built, because it also sets pk_fields.
			this.primaryKey = findPrimaryKey(fields);

			this.mapping = mapping;
			this.fields = Collections.unmodifiableList(fields);
		}
	}

	/**
	 * fields must not be null; the schema keeps a read-only view of that same list.
	 */
	public StructSchema(List<Field> fields) {
		Map<String, Field> mapping = new HashMap<String, Field>(fields.size());
		this.initFieldMapping(fields,mapping);
		this.checkDuplicatedFields(fields,mapping);
		this.primaryKey = findPrimaryKey(fields);

		this.mapping = mapping;
		this.fields = Collections.unmodifiableList(fields);

	}

	private Field findPrimaryKey(List<Field> fields) {
		// 检索主键
		List<Field> pks = new ArrayList<Field>(3);
		for (Field f : fields) {
			if (f.isPrimaryKey()) {
				pks.add(f);
			}
		}
		pk_fields = Collections.unmodifiableList(pks);
		// Example: one field marked as key is returned; two marked keys return null while
		// pk_fields still holds both; none returns null with an empty list.
		if (pks.size() == 1) {
			return pks.get(0);
		} else {
			return null;
		}
	}

	private void checkDuplicatedFields(List<Field> fields, Map<String, Field> mapping) {
		// Example: names a, b, a give a list of 3 but a map of 2, so the check throws
		// IscBizException.
		if (mapping.size() != fields.size()) {
			throw new IscBizException(ResManager.loadKDString("字段列表中存在重复字段。",
					"StructSchema_0", "isc-iscx-platform-core", new Object[0]));
		}
	}

	private void initFieldMapping(List<Map<String, Object>> list, List<Field> fields, Map<String, Field> mapping) {
		for (Map<String, Object> item : list) {
			Field f = new Field(item);
			fields.add(f);
			mapping.put(f.getName(), f);
		}
	}

	private void initFieldMapping(List<Field> fields, Map<String, Field> mapping) {
		for (Field f : fields) {
			mapping.put(f.getName(), f);
		}
	}

	public List<Field> getPrimaryKeyFields() {
		return pk_fields;
	}

	public Field getPrimaryKey() {
		return primaryKey;
	}

	public List<Field> getFields() {
		return fields;
	}

	public int fieldCount() {
		return fields.size();
	}

	public Field getField(int index) {
		return fields.get(index);
	}

	// 支持用点分割方式获取多层子对象里面的字段
	public Field findField(String name) {
		return recursionFindField(name, this.mapping);
	}

	private Field recursionFindField(String name, Map<String, Field> fieldsMapping) {
		// Example: for entry.item.name, the first part, entry, is looked up, its child fields are
		// gathered, and the rest, item.name, is searched again in them until a single part
		// remains; a missing part anywhere returns null.
		String[] fs = name.split("\\.");
		if (fs.length == 1) {
			return fieldsMapping.get(name);
		}
		Field f = fieldsMapping.get(fs[0]);
		if (f == null) {
			return null;
		}
		Map<String, Field> mapping = null;
		// For a multiple field the type is a ListType, so the children come from its element type.
		if (f.isMultiple()) {
			ListType children = (ListType) f.getType();
			mapping = getChildrenFields(children.getElementType());
		} else {
			mapping = getChildrenFields(f.getType());
		}
		// Everything after the first dot is passed on to the next level.
		String suffixName = name.substring(name.indexOf('.') + 1);
		return recursionFindField(suffixName, mapping);
	}

	private Map<String, Field> getChildrenFields(DataType type) {
		List<Field> fieldList = new ArrayList<>();
		// Only structures, referenced entities and multi-language strings have children; any other
		// type yields an empty map, so the rest of the path finds nothing.
		if (type instanceof StructSchema) {
			fieldList = ((StructSchema) type).getFields();
		} else if (type instanceof RefSchema) {
			fieldList = ((RefSchema) type).getEntity().getFields();
		} else if (type instanceof MultiLangStringTypeX) {
			for (Map<String, Object> map : ResourceUtil.buildMultiStringFieldMap()) {
				fieldList.add(new Field(map));
			}
		}
		Map<String, Field> result = new HashMap<String, Field>(fieldList.size());
		for (Field f : fieldList) {
			result.put(f.getName(), f);
		}
		return result;
	}

	public Field getField(String name) {
		return mapping.get(name);
	}

	public boolean containsField(String name) {
		return mapping.containsKey(name);
	}

	public Map<String, Field> queryEntriesKey() {
		// Collects every entries-type field at any depth, keyed by its dotted path from the root;
		// an entries field holding a nested entries field gives the keys entries and entries.sub.
		Map<String, Field> entriesGroup = new HashMap<>(8);
		queryEntriesKey(entriesGroup, this.fields, "");
		return entriesGroup;
	}

	private void queryEntriesKey(Map<String, Field> entriesGroup, List<Field> fields, String prefix) {
		for (Field field : fields) {
			if (field.isEntriesType()) {
				String fullname = prefix + field.getName();
				entriesGroup.put(fullname, field);
				ListType children = (ListType) field.getType();
				// An entries field is expected to be a list whose element type is a StructSchema;
				// otherwise the casts throw ClassCastException.
				List<Field> list = ((StructSchema) children.getElementType()).getFields();
				queryEntriesKey(entriesGroup, list, fullname + '.');
			}
		}
	}

	@Override
	public StructValue narrow(Object outerValue) {
		// A null input stays null, a map is copied entry by entry into a new StructValue of this
		// schema, and any other type throws IllegalArgumentException naming its class.
		if (outerValue == null) {
			return null;
		}
		if (outerValue instanceof Map) {
			StructValue struct = new StructValue(this);
			for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) ((Map) outerValue).entrySet()) {
				struct.put(e.getKey(), e.getValue());
			}
			return struct;
		} else {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("输入对象的类型是“%s”，不能作为“结构”的赋值。",
							"StructSchema_3", "isc-iscx-platform-core", new Object[0]),
					outerValue.getClass().getName()));
		}
	}

	@Override
	public Object forSave(Object innerValue) {
		// This type has no saved form through this method, and any call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Values go to JSON unchanged.
	 */
	public Object forJson(Object object) {
		return object;
	}

	@Override
	public String toString() {
		return "STRUCT";
	}

}
