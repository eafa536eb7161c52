/*
 * Stand-in for the REST client's information API: GET /info.
 */
package com.mileren.rest.client.java.api;

import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.model.EnvironmentInfo;

public class InformationApi {
    private final ApiClient apiClient;

    public InformationApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Only the plain form exists here, with no WithHttpInfo variant.
     */
    public EnvironmentInfo infoGet() throws ApiException {
        return apiClient.<EnvironmentInfo>get("/info", EnvironmentInfo.class).getData();
    }
}
