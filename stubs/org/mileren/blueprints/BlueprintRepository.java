/*
 * Stand-in for the platform's blueprint repository: a folder whose sub-folders are blueprints,
 * one per name. The default repository is the "blueprints" folder of the config directory.
 */
package org.mileren.blueprints;

import com.mileren.start.SystemLocations;

import java.nio.file.Files;
import java.nio.file.Path;

public class BlueprintRepository {
    private final Path home;

    public BlueprintRepository(Path home) {
        this.home = home;
    }

    public static BlueprintRepository getDefault() {
        return new BlueprintRepository(SystemLocations.singleton().config("blueprints"));
    }

    /**
     * Returns the blueprint of that name; throws IllegalArgumentException if there is none.
     */
    public Blueprint get(String name) {
        Path dir = name == null ? null : home.resolve(name).normalize();
        if (dir == null || !home.normalize().equals(dir.getParent()) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Blueprint [" + name + "] was not found in [" + home + "]");
        }
        return new Blueprint(dir);
    }
}
