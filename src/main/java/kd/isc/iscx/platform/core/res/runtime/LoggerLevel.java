package kd.isc.iscx.platform.core.res.runtime;

/**
 * What a data stream writes besides its stream log: Error writes failures only, Trace also a
 * trace of every completed fiber.
 */
public enum LoggerLevel {
    /**
     * The names must match logger_level text exactly, because DataFlowDefine uses valueOf.
     */
    Error, Trace
}
