// Stand-in for the base library's ObjectSizeIgnored: a marker for objects that memory-size estimates skip.
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
