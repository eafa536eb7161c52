/*
 * Builds the REST UI base path for the current manager server by taking its admin REST URL and
 * appending "/restui".
 */
package com.mileren.newwebui.utils;

import com.mileren.start.SystemInfo;
import com.mileren.start.manager.XapManagerConfig;

public class RestUtils {

    public static String getCurrRestBasePath() {
        XapManagerConfig xapManagerConfig = SystemInfo.singleton().getManagerClusterInfo().getCurrServer();
        return xapManagerConfig.getAdminRestUrl(xapManagerConfig.getAdminRest()) + "/restui";
    }
}
