// Stand-in for the base library's Script: a JavaScript expression compiled once by Nashorn and run against a map of variables.
package kd.isc.iscb.util.script;

import java.util.HashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.isc.iscb.util.misc.Json;

/**
 * Compiles each expression once on a shared Nashorn engine; the synchronized eval runs it over a
 * copy of the variable map and rethrows failures as IllegalArgumentException.
 */
public final class Script {

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

    private final String expr;
    private final CompiledScript compiled;

    private Script(String expr, CompiledScript compiled) {
        this.expr = expr;
        this.compiled = compiled;
    }

    public static Object parseJson(String json) {
        return Json.toObject(json);
    }

    public static Script compile(String expr) {
        try {
            return new Script(expr, ((Compilable) ENGINE).compile(expr));
        } catch (ScriptException e) {
            throw new IllegalArgumentException("Script error in: " + expr + " (" + e.getMessage() + ")", e);
        }
    }

    public synchronized Object eval(Map<String, Object> ctx) {
        try {
            return compiled.eval(new SimpleBindings(new HashMap<>(ctx)));
        } catch (ScriptException | RuntimeException e) {
            throw new IllegalArgumentException("Script error in: " + expr + " (" + e.getMessage() + ")", e);
        }
    }
}
