/*
 * Stand-in for the platform's system information: the manager cluster and the operating system.
 */
package com.mileren.start;

import com.mileren.internal.jvm.JavaUtils;
import com.mileren.start.manager.XapManagerClusterInfo;

public class SystemInfo {
    private static final SystemInfo instance = new SystemInfo();

    public static SystemInfo singleton() {
        return instance;
    }

    public XapManagerClusterInfo getManagerClusterInfo() {
        return new XapManagerClusterInfo();
    }

    public OsInfo os() {
        return new OsInfo();
    }

    public static class OsInfo {
        public boolean isWindows() {
            return JavaUtils.isWindows();
        }
    }
}
