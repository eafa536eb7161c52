/*
 * Stand-in for the platform's boot utilities: shutdown hooks go to the JVM.
 */
package com.mileren.start;

public class SystemBoot {
    public static void addShutdownHook(Thread hook) {
        Runtime.getRuntime().addShutdownHook(hook);
    }
}
