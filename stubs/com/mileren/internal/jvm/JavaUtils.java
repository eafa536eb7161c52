/*
 * Stand-in for the platform's JVM utilities: the operating system check.
 */
package com.mileren.internal.jvm;

public class JavaUtils {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
