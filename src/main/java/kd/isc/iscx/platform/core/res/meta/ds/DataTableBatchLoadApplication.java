/*
 * Writes batches of flow records into one database table. doBatch picks a path from the configured
 * data action: direct insert with no existence check, a primary-key upsert run by the connection
 * factory, or a split of the batch into rows that already exist and rows that do not, followed by
 * insert and/or update. The judge fields decide whether a row exists. Each processed record then
 * gets its output filled with the primary key value, an outcome type and an optional message.
 * Table metadata is looked up once and cached for all later batches, including concurrent ones.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

class DataTableBatchLoadApplication extends AbstractDataBatchConsumerApplication {

	private DataTableLoad dataTableLoad;
	/**
	 * volatile so that a Table published by initTable is seen fully built by threads on the
	 * unsynchronized fast path in getTable.
	 */
	private volatile Table table;

	DataTableBatchLoadApplication(Connector connector, DataTableLoad dataTableLoad, int batchSize) {
		super(connector, dataTableLoad, batchSize);
		this.dataTableLoad = dataTableLoad;
	}

	private final Table getTable(ConnectionWrapper cn) {
		// The volatile field is read once into a local, so the null check and the return use the
		// same value.
		Table table = this.table;
		if (table == null) {
			table = initTable(cn);
		}
		return table;
	}

	/**
	 * Re-checks under the lock so concurrent first calls look the table up only once; the input is
	 * cast to DataTable to get the table name.
	 */
	private synchronized Table initTable(ConnectionWrapper cn) {
		Table table = this.table;
		if (table == null) {
			String tableName = ((DataTable)dataTableLoad.getInput()).getTableName();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}
		return table;
	}

	@Override
	public void doBatch(DataStream stream, ConnectionWrapper cn, List<Data> batch) {
		// 判断操作类型
		Table table = getTable(cn);
		if ("_INSERT_WITHOUT_CHECK".equals(dataTableLoad.getDataAction())) {
			// 插入时是否查询，如果输入的数据确保与数据库中的数据不产生冲突，则可以跳过检查冲突
			batchInsert(cn, table, batch);
		} else if (isUpsert()) {
			doBatchUpsert(cn, table, batch);
		} else {
			List<Data> for_insert = new ArrayList<>();
			List<Data> for_update = new ArrayList<>();
			classifyTargets(cn, table, batch, for_insert, for_update);
			doBatchAction(cn, table, for_insert, for_update);
		}
	}

	private boolean isUpsert() {
		String action = dataTableLoad.getDataAction();
		return TableAction._UPSERT.name().equals(action);
	}

	private void doBatchUpsert(ConnectionWrapper cn, Table table, List<Data> batch) {
		// 如果upsert没有主键，报错
		List<Column> primaryKeys = table.getPrimaryKeys();
		// Upsert requires the table to have a primary key; without one the batch fails before
		// anything is written.
		if (primaryKeys.isEmpty()) {
			String msg = String.format(ResManager.loadKDString("目标数据表[%1$s]不存在主键，不允许执行批量upsert操作，请调整表结构创建好主键后再重新尝试。", "DataTableBatchLoadApplication_13", "isc-iscx-platform-core", new Object[] { }), table.getName());
			throw new IllegalArgumentException(msg);
		}
		
		List<Map<String, Object>> batchlist = new ArrayList<>(batch.size());
		for (Data data : batch) {
			batchlist.add(data.getInput());
		}
		List<String> judgeFields = dataTableLoad.getJudgeFields();
		// Columns come from the first row's keys only, so every row is treated as having that key
		// set; the batch must not be empty.
		List<Column> fields = findParams(table, batchlist.get(0));
		cn.getFactory().doBatchUpsert(cn, table, fields, judgeFields, batchlist);
		setFlag(table, batch, SaveDataType.SAVE.name(), null);
	}

	/**
	 * Keeps only row keys that name a field of the table, in the map's key order; unknown keys are
	 * silently left out.
	 */
	public static List<Column> findParams(Table table, Map<String, Object> row) {
		List<Column> fields = new ArrayList<>(row.size());
		for (String name : row.keySet()) {
			if (table.hasField(name)) {
				fields.add(table.getField(name));
			}
		}
		return fields;
	}

	private void classifyTargets(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update) {
		List<String> judgeFields = dataTableLoad.getJudgeFields();
		// A single judge field is checked with one IN query built here; two or more are classified
		// by the connection itself.
		if (judgeFields.size() == 1) {
			handleOneKey(cn, table, batch, for_insert, for_update, judgeFields.get(0));
		} else {
			handleMultiKey(cn, table, batch, for_insert, for_update, judgeFields);
		}
	}

	private void handleMultiKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update, List<String> judgeFields) {
		List<Column> fields = getColumns(table, judgeFields);
		List<Map<String, Object>> batch0 = getBatch0(batch);
		List<Map<String, Object>> for_insert0 = new ArrayList<>();
		List<Map<String, Object>> for_update0 = new ArrayList<>();
		cn.classify(table, batch0, fields, for_insert0, for_update0);
		collectData(batch, for_insert, for_insert0);
		collectData(batch, for_update, for_update0);
	}

	/**
	 * Each returned map carries the "#" position added by getBatch0; removing it restores the
	 * input map and picks the matching Data from the original batch.
	 */
	private void collectData(List<Data> batch, List<Data> for_insert, List<Map<String, Object>> for_insert0) {
		for (Map<String, Object> item : for_insert0) {
			int index = D.i(item.remove("#"));
			for_insert.add(batch.get(index));
		}
	}

	/**
	 * Tags each input map in place with its position in the batch under "#", for example 0, 1, 2
	 * for three rows, so that rows classified by cn.classify can be matched back to their Data.
	 */
	private List<Map<String, Object>> getBatch0(List<Data> batch) {
		List<Map<String, Object>> batch0 = new ArrayList<>(batch.size());
		int index = -1;
		for (Data data : batch) {
			Map<String, Object> item = data.getInput();
			item.put("#", ++index);
			batch0.add(item);
		}
		return batch0;
	}

	private List<Column> getColumns(Table table, List<String> fields) {
		List<Column> columns = new ArrayList<>(fields.size());
		for (String key : fields) {
			columns.add(table.getField(key));
		}
		return columns;
	}

	/**
	 * Every key starts out as an insert candidate; each key the query finds in the table moves its
	 * Data to for_update, and what is left is inserted. For keys A, B and C where only B exists,
	 * for_update gets B and for_insert gets A and C. A match needs the queried value to equal the
	 * narrowed key.
	 */
	private void handleOneKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update, String judgeField) {
		Column column = table.getField(judgeField);
		Map<Object, Data> key_mapping = constructKeyMapping(batch, judgeField, column);
		ObjectReader<DataRow> reader = queryExistsKeys(cn, table, column, batch, key_mapping);
		try {
			for (DataRow item = reader.read(); item != null; item = reader.read()) {
				Data data = key_mapping.remove(item.getValue(0));
				// A null here means the key is not in the map, for example when the same key value
				// is returned twice, and that row is skipped.
				if (data != null) for_update.add(data);
			}
			for_insert.addAll(key_mapping.values());
		} finally {
			reader.close();
		}
	}

	private ObjectReader<DataRow> queryExistsKeys(ConnectionWrapper cn, Table table, Column column, List<Data> batch, Map<Object, Data> key_mapping) {
		List<Integer> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		String sql = generateJudgeSQL(cn, table, column, key_mapping.keySet(), values, types);
		return cn.executeQuery(sql, values, types);
	}

	/**
	 * Adds one placeholder per key, along with the key's saved form and the column's SQL type, so
	 * values and types stay in step with the placeholders. Three keys give "select c from t where
	 * c in (  ? , ? , ? )". The comma test relies on values being empty when this is called.
	 */
	private String generateJudgeSQL(ConnectionWrapper cn, Table table, Column column, Set<Object> keys, List<Object> values, List<Integer> types) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(column.getBinding())
				.append(" from ").append(table.getQuotedName())
				.append(" where ").append(column.getBinding()).append(" in ( ");
		DataType dataType = column.getDataType();
		int sqlType = column.getSqlType();
		for (Object key : keys) {
			if (!values.isEmpty()) sb.append(',');
			values.add(dataType.forSave(key));
			types.add(sqlType);
			sb.append(" ? ");
		}
		sb.append(')');
		return sb.toString();
	}

	private Map<Object, Data> constructKeyMapping(List<Data> batch, String field, Column column) {
		Map<Object, Data> key_mapping = new HashMap<>(batch.size());
		for (Data data : batch) {
			Object value = data.getInput().get(field);
			// Keys are narrowed to the column's type so they compare equal to values read back
			// from the database.
			Object dup = key_mapping.put(column.narrow(value), data);
			// Two records with the same judge key make the whole batch fail, and the message
			// reports the raw value.
			if (dup != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("根据字段（%1$s）对目标数据进行唯一性检查，发现其中存在重复值（%2$s），请修改方案中选择的候选键字段。", "DataTableBatchLoadApplication_7", "isc-iscx-platform-core", new Object[] { }), field, value));
			}
		}
		return key_mapping;
	}

	private void doBatchAction(ConnectionWrapper cn, Table table, List<Data> for_insert, List<Data> for_update) {
		String action = dataTableLoad.getDataAction();
		// _SAVE writes both groups. _INSERT writes only new rows and marks existing ones NOP.
		// _UPDATE writes only existing rows and marks new ones NOP. _DELETE and any other action
		// throw before any row is written.
		switch (action) {
		case "_SAVE":
			batchInsert(cn, table, for_insert);
			batchUpdate(cn, table, for_update);
			break;
		case "_INSERT":
			batchInsert(cn, table, for_insert);
			setFlag(table, for_update, "NOP", ResManager.loadKDString("忽略已存在的数据", "DataTableBatchLoadApplication_10", "isc-iscx-platform-core", new Object[] { }));
			break;
		case "_UPDATE":
			batchUpdate(cn, table, for_update);
			setFlag(table, for_insert, "NOP", ResManager.loadKDString("忽略不存在的数据", "DataTableBatchLoadApplication_11", "isc-iscx-platform-core", new Object[] { }));
			break;
		case "_DELETE":
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s", "DataTableBatchLoadApplication_8", "isc-iscx-platform-core", new Object[] { }), action));
		}
	}

	private void batchUpdate(ConnectionWrapper cn, Table table, List<Data> for_update) {
		if (for_update.isEmpty()) return;
		List<Column> setFields = getColumns(table, dataTableLoad.getUpdateFields());
		// If no configured update field exists the rows are only flagged NOP, with no SQL sent.
		if (setFields.isEmpty()) {
			setFlag(table, for_update, "NOP", ResManager.loadKDString("没有可修改的字段", "DataTableBatchLoadApplication_12", "isc-iscx-platform-core", new Object[] { }));
			return;
		}
		List<Column> judgeFields = getColumns(table, dataTableLoad.getJudgeFields());
		// The parameter order is the set columns first and then the judge columns, and
		// prepareBatchForUpdate and prepareParamTypes must keep that order. With set [name, age]
		// and judge [code], the SQL is "UPDATE t SET name=?,age=? WHERE code=?" and each row is
		// [name, age, code].
		String sql = prepareUpdateSQL(table, setFields, judgeFields);
		List<List<Object>> batch = prepareBatchForUpdate(for_update, setFields, judgeFields);
		List<Integer> types = prepareParamTypes(setFields, judgeFields);
		cn.executeBatch(sql, batch, types);
		setFlag(table, for_update, "UPDATE", null);
	}

	private List<Integer> prepareParamTypes(List<Column> setFields, List<Column> judgeFields) {
		List<Integer> types = new ArrayList<>(setFields.size());
		for (Column f : setFields) types.add(f.getSqlType());
		for (Column f : judgeFields) types.add(f.getSqlType());
		return types;
	}

	private List<List<Object>> prepareBatchForUpdate(List<Data> for_update, List<Column> setFields, List<Column> judgeFields) {
		List<List<Object>> batch = new ArrayList<>(for_update.size());
		for (Data data : for_update) {
			List<Object> row = new ArrayList<>(setFields.size() + judgeFields.size());
			Map<String, Object> input = data.getInput();
			for (Column f : setFields) {
				readValue(input, f, row);
			}
			for (Column f : judgeFields) {
				readValue(input, f, row);
			}
			batch.add(row);
		}
		return batch;
	}

	private void readValue(Map<String, Object> input, Column field, List<Object> row) {
		DataType t = field.getDataType();
		String key = field.getName();
		Object outerValue = input.get(key);
		// A key that is absent from the input fails, while a key present with a null value is
		// written as null.
		if (outerValue == null && !input.containsKey(key)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据表（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。", "DataTableBatchLoadApplication_9", "isc-iscx-platform-core", new Object[] { }), dataTableLoad.getInput(), key));
		}
		// The value is narrowed to the column's type and then converted to the form used for
		// saving.
		row.add(t.forSave(t.narrow(outerValue)));
	}

	private static String prepareUpdateSQL(Table tar_table, List<Column> setFields, List<Column> judgeFields) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
		for (int i = 0; i < setFields.size(); i++) {
			Column c = setFields.get(i);
			if (i > 0) sql.append(',');
			sql.append(c.getBinding()).append("=?");
		}
		sql.append(" WHERE ");
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) sql.append(" AND ");
			sql.append(judgeFields.get(i).getBinding()).append("=?");
		}
		return sql.toString();
	}

	private void batchInsert(ConnectionWrapper cn, Table table, List<Data> for_insert) {
		if (for_insert.isEmpty()) return;
		// The configured insert fields fix both the columns of the INSERT statement and the order
		// of each row's values.
		List<String> fields = dataTableLoad.getInsertFields();
		String sql = TableUtil.prepareInsertSQL(table, fields);
		List<Column> params = new ArrayList<>(fields.size());
		List<Integer> types = new ArrayList<>(fields.size());
		for (String name : fields) {
			Column f = table.getField(name);
			params.add(f);
			types.add(f.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<>(for_insert.size());
		for (Data data : for_insert) {
			List<Object> row = new ArrayList<>(params.size());
			Map<String, Object> input = data.getInput();
			for (Column f : params) {
				readValue(input, f, row);
			}
			batch.add(row);
		}
		cn.executeBatch(sql, batch, types);
		setFlag(table, for_insert, "INSERT", null);
	}

	private void setFlag(Table table, List<Data> list, String flag, String reason) {
		// The output id is the input value of the table's primary key field, or null when
		// getPrimaryKeyName returns null; type carries the outcome flag and message the reason,
		// which is null on success.
		String pk = table.getPrimaryKeyName();
		for (Data data : list) {
			Map<String, Object> output = data.getOutput();
			output.put("id", pk == null ? null : data.getInput().get(pk));
			output.put("type", flag);
			output.put("message", reason);
		}
	}
}
