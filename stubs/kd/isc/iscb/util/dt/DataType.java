// Stand-in for the base library's DataType: a value type that narrows outer values and gives the value to save.
package kd.isc.iscb.util.dt;

public interface DataType {

    Object narrow(Object outerValue);

    Object forSave(Object innerValue);
}
