// Stand-in for the base library's DataRow: one row of a query result, with lower-case column labels.
package kd.isc.iscb.util.db;

public class DataRow {

    private final String[] names;
    private final Object[] values;

    public DataRow(String[] names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object getValue(int index) {
        return values[index];
    }

    public String getName(int index) {
        return names[index];
    }

    public int size() {
        return values.length;
    }
}
