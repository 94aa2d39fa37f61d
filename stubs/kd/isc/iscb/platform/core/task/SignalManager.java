// Stand-in for the base library's SignalManager: per-thread task ids and a global set of cancelled ids.
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.TaskCancelException;

public final class SignalManager {
    private static final ThreadLocal<List<String>> TASKS = ThreadLocal.withInitial(ArrayList::new);
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

    private SignalManager() {
    }

    public static void registerTask(String id) {
        TASKS.get().add(id);
    }

    public static void unregisterTask(String id) {
        TASKS.get().remove(id);
        CANCELLED.remove(id);
    }

    public static List<String> currentTasks() {
        return new ArrayList<>(TASKS.get());
    }

    public static void registerOnSubTaskBegin(List<String> tasks) {
        TASKS.set(new ArrayList<>(tasks));
    }

    public static void unregisterOnSubTaskEnd() {
        TASKS.get().clear();
    }

    public static void cancel(String id) {
        CANCELLED.add(id);
    }

    public static void checkCancelSignal() {
        for (String id : TASKS.get()) {
            if (CANCELLED.contains(id))
                throw new TaskCancelException("Task " + id + " was cancelled.");
        }
    }
}
