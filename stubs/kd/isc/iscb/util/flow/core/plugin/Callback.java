// Stand-in for the flow engine's Callback: marks a node that suspends after its application until resumed.
package kd.isc.iscb.util.flow.core.plugin;

public interface Callback {
}
