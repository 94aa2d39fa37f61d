package kd.isc.iscx.platform.core.res.meta;

/**
 * The source system of an event model; its number selects the connector bound to that system.
 */
public class SystemInfo {

    private final String number;

    /**
     * The number is kept exactly as given, null included.
     */
    public SystemInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
