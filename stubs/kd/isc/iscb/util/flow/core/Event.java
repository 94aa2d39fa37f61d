// Stand-in for the flow engine's Event: the moments of a node execution that listeners can watch.
package kd.isc.iscb.util.flow.core;

public enum Event {
    ON_READY, ON_COMPLETED, ON_SUSPENED, ON_RESUMED, ON_TERMINATED
}
