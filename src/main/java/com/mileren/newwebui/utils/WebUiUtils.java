/*
 * Shared number formatters that round to two or four decimals, and two helpers that cut the
 * "<name>~" prefix off a processing unit or space instance id to leave the bare instance id.
 */
package com.mileren.newwebui.utils;

import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceInstance;

import java.text.DecimalFormat;

public class WebUiUtils {
    /**
     * "0.00" keeps two decimals and at least one integer digit, so 45.678 formats as "45.68".
     */
    public static final DecimalFormat decimalFormatter = new DecimalFormat("0.00");
    public static final DecimalFormat decimalFormatterWith4DigitsAfterFloatingPoint = new DecimalFormat("0.0000");

    /**
     * instance.getId() returns "<processing-unit-name>~<instance-id>" so we use the processing-unit-name to create the <instance-id>
     * @param instance
     * @return <instance-id>
     */
    public static String createHsqlDbInstanceId(ProcessingUnitInstanceUtilization instance){
        String instanceId = instance.getId();
        String posPrefix = instance.getProcessingUnitName() + "~";
        // The prefix is only measured, not matched. For name "pu1" and id "pu1~2", the cut at
        // index 4 gives "2". An id shorter than the prefix throws StringIndexOutOfBoundsException.
        instanceId = instanceId.substring(posPrefix.length());
        return instanceId;
    }

    public static String createHsqlDbInstanceId(String spaceName, SpaceInstance spaceInstance){
        String instanceId = spaceInstance.getId();
        String posPrefix = spaceName + "~";
        instanceId = instanceId.substring(posPrefix.length());
        return instanceId;

    }
}
