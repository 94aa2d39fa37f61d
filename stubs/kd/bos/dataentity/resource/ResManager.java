// Stand-in for the platform's ResManager: returns the built-in text (no translation), formatted with args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
