// Stand-in for the platform's OpenApiRequest: an open-API call, carrying the called API's data.
package kd.bos.openapi.api.model;

public class OpenApiRequest<T> {
    private final ServiceApiData data;

    public OpenApiRequest(ServiceApiData data) {
        this.data = data;
    }

    public ServiceApiData getServiceApiData() {
        return data;
    }
}
