// Stand-in for the base library's Task: a sub-task run by the DataCopyRunner stand-in.
package kd.isc.iscb.platform.core.task;

public interface Task {
    String getId();

    void run();
}
