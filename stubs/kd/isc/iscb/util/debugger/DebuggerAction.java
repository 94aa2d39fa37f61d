// Stand-in for the base library's DebuggerAction: callbacks when a breakpoint is attached or detached.
package kd.isc.iscb.util.debugger;

public interface DebuggerAction {
    void onAttachBreakpoint();

    void onDetachBreakpoint();
}
