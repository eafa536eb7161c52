/*
 * Wraps one shared REST client in static helpers that fetch environment info, services, space and
 * instance utilization, host utilization and data type properties. The client is built once during
 * class initialization by initRestClient, and the three API objects all share it. Each fetch times
 * its call for debug logging and sends any ApiException to handleApiExceptionErrors. It then
 * returns null instead of throwing, so callers must treat null as "no data".
 */
package com.mileren.newwebui.websockets.handlers;

import com.mileren.newwebui.utils.RestUtils;
import com.mileren.rest.client.java.api.InformationApi;
import com.mileren.rest.client.java.api.SpacesApi;
import com.mileren.rest.client.java.api.UiApi;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.invoker.Configuration;
import com.mileren.rest.client.java.model.EnvironmentInfo;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ObjectTypesProperties;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiProvider {
    /**
     * Declared before apiClient because static fields initialize in textual order and
     * initRestClient logs through this logger; moved below, it would still be null during that
     * call.
     */
    private static Logger _logger = LoggerFactory.getLogger(RestApiProvider.class.getName());

    /**
     * Built once, when the class is first loaded; if initRestClient throws, class initialization
     * fails and every later use of this class fails as well.
     */
    private static ApiClient apiClient = initRestClient();
    /**
     * Must stay after apiClient so each API object receives the initialized client rather than
     * null.
     */
    private static UiApi uiApi = new UiApi(apiClient);
    private static InformationApi infoApi = new InformationApi(apiClient);
    private static SpacesApi spacesApi = new SpacesApi(apiClient);

    public static EnvironmentInfo getVersionFromRest() {
        try {
            long startTimestamp = System.currentTimeMillis();
            // Uses the plain variant without HTTP info, so unlike the other fetches there is no
            // status code check and whatever the client returns is passed through.
            EnvironmentInfo environmentInfo = infoApi.infoGet();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [infoApi.infoGet] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
            return environmentInfo;
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "], couldn't retrieve system version from REST", e);
            // null here means the call failed and the error has already been logged.
            return null;
        }
    }

    public static List<ExtendedProcessingUnit> getServicesFromRest(){
        // Starts as null so that a caught exception falls through to the status check below and
        // the method returns null.
        ApiResponse<List<ExtendedProcessingUnit>> response = null;
        try {
            long startTimestamp = System.currentTimeMillis();
            response = uiApi.servicesGetWithHttpInfo();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.servicesGetWithHttpInfo] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "], couldn't retrieve all services from REST", e);
        }

        // Only an exact 200 yields data; any other status code returns null with nothing logged.
        if (response != null && response.getStatusCode() == 200) {
            return response.getData();
        }
        return null;
    }


    public static ObjectTypesProperties getSpaceTypePropertiesFromRest(String spaceId, String typeName) {
        ApiResponse<ObjectTypesProperties> response = null;
        try {
            long startTimestamp = System.currentTimeMillis();
            // The two ids are passed through unchanged and select one data type within one space.
            response = uiApi.spacesIdStatisticsDataTypePropertiesDataTypeNameGetWithHttpInfo(spaceId, typeName);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.servicesGetWithHttpInfo] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "],  couldn't retrieve space data type properties from REST for space [" + spaceId + "] and data type [" + typeName + "]", e);
        }

        if (response != null && response.getStatusCode() == 200) {
            return response.getData();
        }
        return null;

    }

    public static List<SpaceUtilization> getSpacesUtilizationFromRest(){
        ApiResponse<List<SpaceUtilization>> response = null;
        try {
            long startTimestamp = System.currentTimeMillis();
            response = uiApi.spacesUtilizationGetWithHttpInfo();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.spacesUtilizationGetWithHttpInfo] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve all spaces from REST",e);
        }

        if (response != null && response.getStatusCode() == 200) {
            return response.getData();
        }
        return null;
    }


    public static List<ProcessingUnitInstanceUtilization> getServiceInstancesUtilizationFromRest(String serviceName) {
        ApiResponse<List<ProcessingUnitInstanceUtilization>> response = null;
        try {
            long startTimestamp = System.currentTimeMillis();
            response = uiApi.pusIdInstancesUtilizationGetWithHttpInfo(serviceName);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.spacesUtilizationGetWithHttpInfo] for service [" + serviceName +"] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "], couldn't retrieve instances utilization info for service ["+ serviceName + "]", e);
        }

        if (response != null && response.getStatusCode() == 200) {
            return response.getData();
        }
        return null;
    }


    public static List<SpaceInstance> getSpaceInstancesUtilizationFromRest(String spaceName) {
        ApiResponse<List<SpaceInstance>> response = null;
        try {
            long startTimestamp = System.currentTimeMillis();
            // The only fetch in this class that goes through spacesApi instead of uiApi or
            // infoApi.
            response = spacesApi.spacesIdInstancesGetWithHttpInfo(spaceName);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.spacesIdInstancesGetWithHttpInfo] for space [" + spaceName +"] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        } catch (ApiException e) {
            handleApiExceptionErrors("Error code: [" + e.getCode() + "], couldn't retrieve space instances info for space ["+ spaceName + "]", e);
        }

        if (response != null && response.getStatusCode() == 200) {
            return response.getData();
        }
        return null;
    }

    public static List<ProcessingUnitHostUtilization> getServiceHostUtilizationInfoByRest(String serviceName) {
        try {
            long startTimestamp = System.currentTimeMillis();
            // Here the response is local to the try, so the status check sits inside it; the
            // outcome matches the other fetches: data on 200, otherwise null after the try.
            ApiResponse<List<ProcessingUnitHostUtilization>> response = uiApi.pusIdHostUtilizationGetWithHttpInfo(serviceName);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing Rest call [uiApi.pusIdHostUtilizationGetWithHttpInfo] for service ["+ serviceName +"] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }

            if (response != null && response.getStatusCode() == 200) {
                return response.getData();
            }
        } catch (ApiException e) {
            String msg = "Error code: [" + e.getCode() + "], couldn't retrieve host utilization info of service [" + serviceName + "]";
            handleApiExceptionErrors(msg, e);
        }
        return null;
    }


    private static ApiClient initRestClient() {
        ApiClient apiClient = Configuration.getDefaultApiClient();

        // Timeout in seconds, applied to both read and connect, defaulting to "0" when the
        // property is unset; a value that is not an integer makes Integer.parseInt throw
        // NumberFormatException, which aborts class initialization.
        String timeoutProperty = System.getProperty("com.gs.rest.client.http.timeout", String.valueOf(0));
        if (timeoutProperty != null) {
            int timeout = Integer.parseInt(timeoutProperty);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Setting http client timeout:" + timeout + " seconds");
            }
            apiClient.getHttpClient().setReadTimeout(timeout, TimeUnit.SECONDS);
            apiClient.getHttpClient().setConnectTimeout(timeout, TimeUnit.SECONDS);
        }

        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so a
        // misspelled value turns client debugging off without any error.
        String debugProperty = System.getProperty("com.gs.rest.client.debug.enabled", String.valueOf(false));
        if (debugProperty != null) {
            boolean isDebugEnabled = Boolean.parseBoolean(debugProperty);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Setting client debugging enabled: " + isDebugEnabled);
            }
            apiClient.setDebugging(isDebugEnabled);
        }

        // initRestClient is called only from the static initializer, so the base path resolved
        // here stays fixed for the life of the class.
        String restBasePath = RestUtils.getCurrRestBasePath();
        _logger.info("REST base path:" + restBasePath);
        apiClient.setBasePath(restBasePath);

        return apiClient;
    }

    /**
     * Both levels record the message with the exception's stack trace; when neither debug nor warn
     * is enabled the failure is not logged at all.
     */
    private static void handleApiExceptionErrors(String msg, ApiException e) {
        // Logged as error when debug is enabled, otherwise as warning
        if (_logger.isDebugEnabled()) {
            _logger.error(msg, e);
        } else if (_logger.isWarnEnabled()) {
            _logger.warn(msg, e);
        }
    }
}
