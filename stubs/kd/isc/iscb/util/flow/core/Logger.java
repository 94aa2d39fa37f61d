// Stand-in for the flow engine's Logger: told about node errors (warn when skipped, error when the run fails).
package kd.isc.iscb.util.flow.core;

public interface Logger {

    void info(Execution e, String text);

    void error(Execution e, Throwable t);

    void warn(Execution e, Throwable t);
}
