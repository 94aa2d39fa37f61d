// Stand-in for the base library's JobFactory: rebuilds a job from its title and param.
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
    Job createJob(String title, String param);
}
