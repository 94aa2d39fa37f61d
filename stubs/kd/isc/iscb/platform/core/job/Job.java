// Stand-in for the base library's Job: a unit of background work run by the JobEngine stand-in.
package kd.isc.iscb.platform.core.job;

public interface Job extends Runnable {
    String getParam();

    String getTitle();

    boolean isLightTask();

    JobFactory getFactory();

    long getOwnerId();

    long getMutex();

    Progress getRealtimeProgress();

    String getJobSummary();

    @Override
    void run();

    class Progress {
        private final int total;
        private final int processed;
        private final String description;

        public Progress(int total, int processed, String description) {
            this.total = total;
            this.processed = processed;
            this.description = description;
        }

        public int getTotal() {
            return total;
        }

        public int getProcessed() {
            return processed;
        }

        public String getDescription() {
            return description;
        }
    }
}
