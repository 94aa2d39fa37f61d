// Stand-in for the base library's DaemonTask: a background task run once by the ScheduleManager stand-in.
package kd.isc.iscb.platform.core.task;

public interface DaemonTask {
    String getId();

    void run();
}
