// Stand-in for the flow engine's graph arithmetic: reachability between the nodes of a flow.
package kd.isc.iscb.util.flow.core.i.arithmetic;

public interface Graph {

    /** True when a path of one or more transitions leads from one node to the other. */
    boolean reach(String fromNodeId, String toNodeId);
}
