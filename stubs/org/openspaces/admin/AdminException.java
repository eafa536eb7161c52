/*
 * Stand-in for the grid admin API's failure.
 */
package org.openspaces.admin;

public class AdminException extends RuntimeException {
    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
