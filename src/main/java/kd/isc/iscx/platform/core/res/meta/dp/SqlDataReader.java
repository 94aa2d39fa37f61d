/*
 * Binds the input fields named in "params" to the query's markers in that order, runs the query
 * over the node's connection and copies the first row's columns into the output by column name.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * Reads a record with a query ("sql") whose parameters are the input fields named in "params",
 * in that order; the columns of the first row selected fill the output.
 */
public class SqlDataReader extends AbstractDataReader {

    private final String sql;
    private final List<String> params;

    @SuppressWarnings("unchecked")
    public SqlDataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        this.sql = D.s(details.get("sql"));
        List<String> list = (List<String>) details.get("params");
        // A missing params entry means the query runs with no parameters.
        this.params = list == null ? Collections.<String>emptyList() : list;
    }

    @Override
    public void doRead(Execution e, ConnectionWrapper cn, Map<String, Object> input, Map<String, Object> output) {
        List<Object> values = new ArrayList<Object>(params.size());
        for (String name : params) {
            // A null input binds null to every parameter; e.g. params [id] with input {id=2} binds
            // [2].
            values.add(input == null ? null : input.get(name));
        }
        ObjectReader<DataRow> reader = cn.executeQuery(sql, values, null);
        try {
            DataRow row = reader.read();
            // With no row the output stays as it was, and a column name already in the output
            // overwrites it; e.g. id 2 yields {id=2, name=pear, amount=5.00}.
            for (int i = 0; row != null && i < row.size(); i++) {
                output.put(row.getName(i), row.getValue(i));
            }
        } finally {
            // Closed in finally, so the result is released even when read or put throws.
            reader.close();
        }
    }
}
