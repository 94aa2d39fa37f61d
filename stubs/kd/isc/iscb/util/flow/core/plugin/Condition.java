// Stand-in for the flow engine's Condition: decides whether a transition is taken.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Condition {

    void compile(VariableScope scope);

    boolean test(Execution e);
}
