// Stand-in for the flow engine's factory FC: hands out flow builders.
package kd.isc.iscb.util.flow.core;

public class FC {

    private static final FC FACTORY = new FC();

    public static FC getFactory() { return FACTORY; }
    public FlowBuilder newInstance(String id, String title) { return new FlowBuilder(id, title); }
}
