package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A unit of work in a stream's work area.
 */
public abstract class DataTask implements Runnable {

    public enum State {
        Ready, Running, Waiting, Blocked, Failed, Completed, Stopped, Terminated;

        /**
         * Completed, Stopped and Terminated tasks have no work left.
         */
        public boolean isClosed() {
            // This relies on declaration order: every constant from Completed on counts as closed.
            // An open state must be declared before Completed.
            return compareTo(Completed) >= 0;
        }
    }

    private final AtomicReference<State> state;

    protected DataTask(State state) {
        this.state = new AtomicReference<State>(state);
    }

    public State getState() {
        return state.get();
    }

    public void setState(State state) {
        // Unconditional. Use compareAndSetState when another thread may move the task too.
        this.state.set(state);
    }

    /**
     * Only one caller can win a given transition, for example Ready to Running.
     */
    public boolean compareAndSetState(State expect, State update) {
        return state.compareAndSet(expect, update);
    }

    @Override
    public abstract void run();
}
