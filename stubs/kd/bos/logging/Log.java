// Stand-in for the platform's Log: writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Class<?> clazz) {
        logger = Logger.getLogger(clazz.getName());
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }
}
