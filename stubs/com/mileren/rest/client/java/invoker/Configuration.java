/*
 * Stand-in for the REST client's configuration: one shared default client.
 */
package com.mileren.rest.client.java.invoker;

public class Configuration {
    private static final ApiClient defaultApiClient = new ApiClient();

    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
