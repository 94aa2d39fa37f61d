// Stand-in for the platform's ServiceApiData: the description of the called open API (its number).
package kd.bos.openapi.api.model;

public class ServiceApiData {
    private final String apiNumber;

    public ServiceApiData(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getApiNumber() {
        return apiNumber;
    }
}
