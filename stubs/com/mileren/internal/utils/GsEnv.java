/*
 * Stand-in for the platform's environment settings reader: a setting is read from the system
 * property of its name, else from the environment variable of the same name in upper case with
 * '.' and '-' as '_' (com.gs.home -> COM_GS_HOME), else the default is returned.
 */
package com.mileren.internal.utils;

public class GsEnv {

    public static Property property(String name) {
        return new Property(name);
    }

    public static IntProperty propertyInt(String name) {
        return new IntProperty(name);
    }

    private static String lookup(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name.toUpperCase().replace('.', '_').replace('-', '_'));
    }

    public static class Property {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String get(String defaultValue) {
            String value = lookup(name);
            return value != null ? value : defaultValue;
        }
    }

    public static class IntProperty {
        private final Property property;

        IntProperty(String name) {
            this.property = new Property(name);
        }

        public int get(int defaultValue) {
            return Integer.parseInt(property.get(String.valueOf(defaultValue)).trim());
        }
    }
}
