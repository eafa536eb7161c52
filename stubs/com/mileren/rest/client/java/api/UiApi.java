/*
 * Stand-in for the REST client's UI API: the GET routes the web UI reads.
 */
package com.mileren.rest.client.java.api;

import com.google.gson.reflect.TypeToken;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ObjectTypesProperties;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.List;

/**
 * Each route here exists only in its WithHttpInfo form, while a generated API class also offers
 * plain and asynchronous forms of each.
 */
public class UiApi {
    private final ApiClient apiClient;

    public UiApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiResponse<List<ExtendedProcessingUnit>> servicesGetWithHttpInfo() throws ApiException {
        return apiClient.get("/services", new TypeToken<List<ExtendedProcessingUnit>>() {}.getType());
    }

    public ApiResponse<List<SpaceUtilization>> spacesUtilizationGetWithHttpInfo() throws ApiException {
        return apiClient.get("/spaces/utilization", new TypeToken<List<SpaceUtilization>>() {}.getType());
    }

    public ApiResponse<ObjectTypesProperties> spacesIdStatisticsDataTypePropertiesDataTypeNameGetWithHttpInfo(String id, String dataTypeName) throws ApiException {
        return apiClient.get("/spaces/" + ApiClient.escape(id) + "/statistics/dataTypeProperties/" + ApiClient.escape(dataTypeName), ObjectTypesProperties.class);
    }

    public ApiResponse<List<ProcessingUnitInstanceUtilization>> pusIdInstancesUtilizationGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get("/pus/" + ApiClient.escape(id) + "/instances/utilization", new TypeToken<List<ProcessingUnitInstanceUtilization>>() {}.getType());
    }

    public ApiResponse<List<ProcessingUnitHostUtilization>> pusIdHostUtilizationGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get("/pus/" + ApiClient.escape(id) + "/hostUtilization", new TypeToken<List<ProcessingUnitHostUtilization>>() {}.getType());
    }
}
