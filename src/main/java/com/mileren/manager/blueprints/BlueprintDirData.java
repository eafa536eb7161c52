/*
 * Groups three Path values and two String names into one mutable object: the constructor fills all
 * five fields, and each field has a plain getter and setter with no checks, so null or any path
 * passes through unchanged.
 */
package com.mileren.manager.blueprints;

import java.nio.file.Path;

public class  BlueprintDirData {

    /**
     * These fields have package access, so classes in this package can change them without going
     * through the setters.
     */
    Path tempDirectory;
    Path blueprintDir;
    Path  target;
    String serviceName;
    String blueprintName;

    /**
     * The order is three paths, then two names; swapping two arguments of the same type still
     * compiles, so a mix-up goes unnoticed.
     */
    public BlueprintDirData(Path tempDirectory, Path blueprintDir, Path target, String serviceName, String blueprintName) {
        this.tempDirectory = tempDirectory;
        this.blueprintDir = blueprintDir;
        this.target = target;
        this.serviceName = serviceName;
        this.blueprintName = blueprintName;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    public void setBlueprintName(String blueprintName) {
        this.blueprintName = blueprintName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Path getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(Path tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public Path getBlueprintDir() {
        return blueprintDir;
    }

    public void setBlueprintDir(Path blueprintDir) {
        this.blueprintDir = blueprintDir;
    }

    public Path getTarget() {
        return target;
    }

    public void setTarget(Path target) {
        this.target = target;
    }
}
