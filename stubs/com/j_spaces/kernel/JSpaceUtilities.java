/*
 * Stand-in for the platform's kernel utilities: null-safe equality.
 */
package com.j_spaces.kernel;

import java.util.Objects;

public class JSpaceUtilities {
    public static boolean isObjectEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
