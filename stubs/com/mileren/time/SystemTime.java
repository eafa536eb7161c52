/*
 * Stand-in for the platform's clock.
 */
package com.mileren.time;

public class SystemTime {
    public static long timeMillis() {
        return System.currentTimeMillis();
    }
}
