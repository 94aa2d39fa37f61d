// Stand-in for the flow engine's VariableScope: what applications and conditions are compiled against.
package kd.isc.iscb.util.flow.core;

public interface VariableScope {
}
