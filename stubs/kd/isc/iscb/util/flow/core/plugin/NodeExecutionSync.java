// Stand-in for the flow engine's NodeExecutionSync: told about each step of a node execution.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface NodeExecutionSync {

    String newId(VariableScope define, FlowRuntime runtime);

    void begin(Execution e);

    void complete(Execution e);

    void suspend(Execution e);

    void resume(Execution e);

    void fail(Execution e);

    void terminate(Execution e);

    void reenter(Execution e);

    void ready(Execution e);

    void started(Execution e);

    void leapOver(Execution e);
}
