// Stand-in for the flow engine's EventListener: notified when a node execution reaches an Event.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface EventListener {

    void notify(Execution e);
}
