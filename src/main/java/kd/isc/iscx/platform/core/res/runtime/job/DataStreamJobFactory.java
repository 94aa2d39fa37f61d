package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * Rebuilds a stream job from its title (the stream number) and its param ("id,mutex,isLight").
 */
public class DataStreamJobFactory implements JobFactory {

    @Override
    public Job createJob(String title, String param) {
        // Splitting the title and param is left to DataStreamJob's constructor.
        return new DataStreamJob(title, param);
    }
}
