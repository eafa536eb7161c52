/*
 * Shared constants: two kinds of numeric value, three severity levels, and the system property
 * keys for dev mode and its server port.
 */
package com.mileren.newwebui.utils;

public interface Constants {
    public enum ValueType{
        DOUBLE_VALUE,
        LONG_VALUE
    }
    public enum Severity{
        SEVERE,
        WARNING,
        OK
    }

    public static final String SYSTEM_PROPERTY_DEV_MODE = "com.mileren.newwebui.dev-mode";
    public static final String SYSTEM_PROPERTY_DEV_MODE_SERVER_PORT = "com.mileren.newwebui.dev-mode.port";
}
