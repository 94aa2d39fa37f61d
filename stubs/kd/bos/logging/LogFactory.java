// Stand-in for the platform's LogFactory: gives a Log named after a class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz);
    }
}
