package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * A value set on a resource: "#{expr}" is a script evaluated against each record (its fields as
 * variables, the record itself as $data); any other text is a constant.
 */
public class VariableGetter {

    private final String expr;
    private final Script script;

    public VariableGetter(String expr) {
        this.expr = expr;
        // Example: "#{name}" compiles "name"; "name" or null stays constant and eval returns it as
        // is.
        boolean dynamic = expr != null && expr.startsWith("#{") && expr.endsWith("}");
        this.script = dynamic ? Script.compile(expr.substring(2, expr.length() - 1)) : null;
    }

    public boolean isDynamic() {
        return script != null;
    }

    public Object eval(Map<String, Object> data) {
        if (script == null) {
            return expr;
        }
        // A copy, so assignments in the script do not change the record; a field named $data is
        // hidden by the record.
        Map<String, Object> ctx = new HashMap<String, Object>(data);
        ctx.put("$data", data);
        return script.eval(ctx);
    }
}
