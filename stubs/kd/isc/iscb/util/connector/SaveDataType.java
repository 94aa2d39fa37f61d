// Stand-in for the base library's SaveDataType: how a row was saved.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
    INSERT, UPDATE, SAVE
}
