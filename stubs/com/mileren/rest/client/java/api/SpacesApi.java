/*
 * Stand-in for the REST client's spaces API: GET /spaces/{id}/instances.
 */
package com.mileren.rest.client.java.api;

import com.google.gson.reflect.TypeToken;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.model.SpaceInstance;

import java.util.List;

public class SpacesApi {
    private final ApiClient apiClient;

    public SpacesApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Only the WithHttpInfo form exists here, with no plain or asynchronous variant.
     */
    public ApiResponse<List<SpaceInstance>> spacesIdInstancesGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get("/spaces/" + ApiClient.escape(id) + "/instances", new TypeToken<List<SpaceInstance>>() {}.getType());
    }
}
