// Stand-in for the base library's script Context: named values that scripts can read and set.
package kd.isc.iscb.util.script.context;

public interface Context {

    Object get(String property);

    boolean set(String property, Object value);

    boolean contains(String property);
}
