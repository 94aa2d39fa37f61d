// Stand-in for the platform's ServiceApiContext: the open-API request being served by the current thread.
package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiRequest;

public class ServiceApiContext {
    private static final ThreadLocal<OpenApiRequest<Object>> REQUEST = new ThreadLocal<>();

    public static OpenApiRequest<Object> getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(OpenApiRequest<Object> r) {
        REQUEST.set(r);
    }
}
