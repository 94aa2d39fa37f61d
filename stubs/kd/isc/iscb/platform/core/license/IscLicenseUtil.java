// Stand-in for the licence server: no resource is ever licensed.
package kd.isc.iscb.platform.core.license;

public final class IscLicenseUtil {
    private IscLicenseUtil() {
    }

    public static boolean resHasLicense(String entityName, long resId) {
        return false;
    }
}
