// Stand-in for the platform's RequestContext: the tenant and user of the current process.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getTenantId() {
        return System.getProperty("iscb.tenant", "default");
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("iscb.user", "1"));
    }
}
