/*
 * Stand-in for the REST client's HTTP invoker: GET requests relative to the base path through
 * okhttp, JSON bodies read with Gson. A non-2xx answer or a failed call throws ApiException.
 */
package com.mileren.rest.client.java.invoker;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient {
    private static final Logger logger = LoggerFactory.getLogger(ApiClient.class.getName());
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    private String basePath = "http://localhost:8090/restui";
    private boolean debugging;

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Debugging here logs each GET's URL, status and body through SLF4J; the generated client adds
     * an HTTP logging interceptor instead.
     */
    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Only GET exists here, with no authentication, extra headers or query parameters.
     */
    public <T> ApiResponse<T> get(String path, Type returnType) throws ApiException {
        Request request = new Request.Builder().url(basePath + path).get().build();
        try {
            Response response = httpClient.newCall(request).execute();
            String body = response.body().string();
            if (debugging) {
                logger.info("GET " + request.urlString() + " -> " + response.code() + " " + body);
            }
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), "GET " + request.urlString() + " answered " + response.code() + ": " + body, null);
            }
            T data = gson.fromJson(body, returnType);
            return new ApiResponse<>(response.code(), data);
        } catch (IOException | RuntimeException e) {
            throw new ApiException(0, "GET " + request.urlString() + " failed: " + e, e);
        }
    }

    public static String escape(String pathSegment) {
        try {
            return java.net.URLEncoder.encode(pathSegment, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
