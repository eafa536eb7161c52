/*
 * Holds threshold settings as properties: hard-coded 80% defaults overlaid by a
 * thresholds.properties file from the ui config location. loadProperties builds the merged set
 * that a caller passes to the constructor. Every get first calls checkForModifications, which
 * reloads only after registerWatchForModifications has created a valid watch key.
 * unRegisterWatchForModifications stops that reloading. parse splits a range value such as
 * "60%-80%" into its lower or upper bound.
 */
package com.mileren.newwebui.config;

import com.mileren.start.SystemLocations;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdSettings {
    public enum Bounds {
        UPPER,
        LOWER
    };

    private static final Logger logger = LoggerFactory.getLogger(ThresholdSettings.class.getName());
    /**
     * On reload this same object is cleared and refilled in place, so anyone holding a reference
     * to it sees the new values.
     */
    private final Properties properties;
    /**
     * Non-null and valid only between a successful register and the following unregister; while
     * valid, reads check it for pending events.
     */
    private WatchKey watchKey;
    private WatchService watchService;

    public ThresholdSettings(Properties properties) {
        this.properties = properties;
    }

    /**
     * Defaults go in first so file entries override them key by key. If the file is missing or
     * unreadable, a warning is logged and only the defaults are returned.
     */
    public static Properties loadProperties() {
        Properties properties = new Properties();
        fillWithDefaultValues(properties);
        Path filePath = getConfigFilePath();
        logger.debug("Configuration file path: " + filePath);
        logger.debug("Configuration default properties: " + properties);
        try (FileInputStream stream = new FileInputStream(filePath.toFile())) {
            properties.load(stream);
        } catch (Exception e) {
            logger.warn("Could not read configuration file" + e);
        }
        logger.debug("Configuration merged properties: " + properties);
        return properties;
    }

    private static Path getConfigFilePath() {
        Path installDir = SystemLocations.singleton().config("ui");
        return installDir.resolve("thresholds.properties");
    }

    private static void fillWithDefaultValues(Properties properties) {
        properties.put("stateful.cpu", "80%");
        properties.put("stateful.ram", "80%");
        properties.put("stateful.redolog", "80%");
        properties.put("stateless.cpu", "80%");
        properties.put("stateless.ram", "80%");
        properties.put("mirror.cpu", "80%");
        properties.put("mirror.ram", "80%");
        properties.put("web.cpu", "80%");
        properties.put("web.ram", "80%");
        properties.put("wan.cpu", "80%");
        properties.put("wan.ram", "80%");
    }

    /**
     * @param key Requested property
     * @return Property value
     */
    public String get(String key) {
        checkForModifications();
        return properties.getProperty(key);
    }

    /**
     * @param key          Requested property
     * @param defaultValue Key of the fallback property
     * @return property value or the fallback property value if the requested property value is null
     */
    public String get(String key, String defaultValue) {
        checkForModifications();
        // The second argument is a key name, not a literal fallback: get("a.limit",
        // "stateful.cpu") returns the stateful.cpu value when a.limit is absent, or null if both
        // are absent.
        return properties.getProperty(key, properties.getProperty(defaultValue));
    }

    /**
     * This method parse a given value to extract upper or lower limits
     *
     * @param value useful range value
     * @param bounds upper or lower bound range values
     * @return lower or upper value bound of the given range
     */
    public String parse(String value, Bounds bounds) {
        if (value == null)
            return null;

        // Example: "60%-80%" becomes "60-80" and splits to ["60","80"], so LOWER gives "60" and
        // UPPER gives "80". A single "80%" gives "80" for both bounds.
        String withoutPercent = value.replaceAll("%","");
        String[] limits = withoutPercent.split("-");
        // A value made only of dashes (after removing %) splits to an empty array; then the input
        // is returned unchanged.
        if (limits.length == 0)
            return value;

        switch (bounds) {
            case LOWER:
                return limits[0];
            case UPPER:
                // A value with more than two parts, e.g. "1-2-3", uses only the first two.
                return limits.length == 1? limits[0] : limits[1];
            default:
                return value;
        }
    }

    public void registerWatchForModifications() {
        // Calling register again while the key is still valid is a no-op, so the watch is never
        // registered twice.
        if (watchKey != null && watchKey.isValid()) {
            return;
        }
        logger.debug("Register for configuration file modification");
        // The parent directory is watched, so a modification of any file in it, not only
        // thresholds.properties, triggers a reload on the next get.
        Path filePath = getConfigFilePath().getParent();
        try {
            watchService = filePath.getFileSystem().newWatchService();
            watchKey = filePath.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException ioe) {
            logger.warn("Failed to register for change events on path: " + filePath + ", caught: " + ioe);
        }
    }

    public void unRegisterWatchForModifications() {
        if (watchKey != null) {
            logger.debug("Unregister for configuration file modification");
            // Closing the service cancels the key, which is then invalid, so reads stop reloading
            // and a later register creates a new watch.
            try {
                watchService.close();
            } catch (IOException ioe) {
                logger.warn("Failed to close the watch service of the configuration file, caught: " + ioe);
            }
        }
    }

    private void checkForModifications() {
        if (watchKey!= null && watchKey.isValid()) {
            // pollEvents drains the pending events, and reset afterwards re-arms the key so later
            // modifications are reported again.
            if (!watchKey.pollEvents().isEmpty()) {
                logger.debug("Configuration properties file modified, reloading");
                // Clearing before putAll means a key removed from the file falls back to its
                // default, because loadProperties includes the defaults again.
                properties.clear();
                properties.putAll(loadProperties());
                watchKey.reset();
            }
        }
    }
}
