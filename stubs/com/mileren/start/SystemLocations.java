/*
 * Stand-in for the platform's install locations: work, config and bin folders under one home
 * folder, taken from the setting com.gs.home (default: the current folder).
 */
package com.mileren.start;

import com.mileren.internal.utils.GsEnv;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemLocations {
    private static final SystemLocations instance = new SystemLocations();

    public static SystemLocations singleton() {
        return instance;
    }

    private Path home() {
        return Paths.get(GsEnv.property("com.gs.home").get(System.getProperty("user.dir"))).toAbsolutePath();
    }

    public Path work() {
        return home().resolve("work");
    }

    public Path work(String name) {
        return work().resolve(name);
    }

    public Path config() {
        return home().resolve("config");
    }

    public Path config(String name) {
        return config().resolve(name);
    }

    public Path bin() {
        return home().resolve("bin");
    }
}
