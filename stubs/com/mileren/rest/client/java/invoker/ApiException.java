/*
 * Stand-in for the REST client's error: a failed call or a non-2xx answer, with its HTTP status
 * (0 when no answer came).
 */
package com.mileren.rest.client.java.invoker;

public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
