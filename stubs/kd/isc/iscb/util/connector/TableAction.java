// Stand-in for the base library's TableAction: the ways rows are written into a table.
package kd.isc.iscb.util.connector;

public enum TableAction {
    _INSERT_WITHOUT_CHECK, _INSERT, _UPDATE, _UPSERT, _SAVE, _DELETE
}
