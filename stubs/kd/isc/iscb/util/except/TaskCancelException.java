// Stand-in for the base library's TaskCancelException: thrown where a cancelled task checks its signal.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
    public TaskCancelException(String message) {
        super(message);
    }
}
