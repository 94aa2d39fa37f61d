/*
 * Transition condition that evaluates a script expression against the current node's data. compile
 * must run before test, because test uses the compiled script. The script sees $input and $output
 * from DataFlowParser.getInputAndOutput, along with $error, $stream and $this.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public final class ScriptCondition implements Condition {

    private String expr;
    private Script script;

    ScriptCondition(String expr) {
        this.expr = expr;
    }

    @Override
    public boolean test(Execution e) {
        Pair<Object, Object> data = DataFlowParser.getInputAndOutput(e);
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("$input", data.getKey());
        ctx.put("$output", data.getValue());
        ctx.put("$error", e.getRuntime().getError());
        ctx.put("$stream", FiberTask.getCurrentTask(e).getStream());
        ctx.put("$this", e);
        // The script's result is turned into a boolean by D.x.
        return D.x(script.eval(ctx));
    }

    @Override
    public void compile(VariableScope scope) {
        this.script = Script.compile(this.expr);
    }

    public String toString() {
        return this.expr;
    }

}
