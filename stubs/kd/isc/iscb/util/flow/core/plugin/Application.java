// Stand-in for the flow engine's Application: the work a node does when it runs.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {

    void compile(VariableScope scope);

    void invoke(Execution e);
}
