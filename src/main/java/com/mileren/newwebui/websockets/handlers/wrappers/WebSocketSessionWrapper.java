/*
 * Pairs one GSAtmosphereClient with timestamp bookmarks: a single long, two session-wide Long
 * values, and three maps keyed by service name. The class only records the values callers set and
 * never compares or advances them itself. removeService clears one service's entries from all
 * three maps and leaves the session-wide values untouched.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.manager.rest.api.GSAtmosphereClient;

import java.util.HashMap;
import java.util.Map;

public class WebSocketSessionWrapper {

    private final GSAtmosphereClient session;
    /**
     * Primitive, so it reads as 0 until first set, unlike the Long fields below, which start as
     * null.
     */
    private long latestRetrievedMetricTimestamp;

    /**
     * Stays null until a non-null value is set; after that, the guarded setter cannot reset it to
     * null.
     */
    private Long latestSpaceOperationTpTimestamp;
    private Long latestAllServicesCpuAndRamTimestamp;

    /**
     * Keyed by service name; a missing key and a key mapped to null both read back as null through
     * the getters.
     */
    private Map<String,Long> latestSpaceOperationTpTimestampsPerService = new HashMap<>();
    private Map<String,Long> latestCpuAndRamTimestampsPerService = new HashMap<>();
    private Map<String,Long> latestBlobStoreOffheapTimestampsPerService = new HashMap<>();

    public WebSocketSessionWrapper(GSAtmosphereClient session) {
        this.session = session;
    }

    public GSAtmosphereClient getSession(){
        return session;
    }

    /**
     * Removing a name that was never added is a no-op; clearing all three maps keeps that
     * service's entries consistent.
     */
    public void removeService(String serviceName){
        this.latestSpaceOperationTpTimestampsPerService.remove(serviceName);
        this.latestCpuAndRamTimestampsPerService.remove(serviceName);
        this.latestBlobStoreOffheapTimestampsPerService.remove(serviceName);
    }

    public long getLatestRetrievedMetricTimestamp() {
        return latestRetrievedMetricTimestamp;
    }

    public void setLatestRetrievedMetricTimestamp(long latestRetrievedMetricTimestamp) {
        this.latestRetrievedMetricTimestamp = latestRetrievedMetricTimestamp;
    }

    public Long getLatestSpaceOperationTpTimestamp() {
        return latestSpaceOperationTpTimestamp;
    }

    /**
     * A null argument is ignored so the earlier value survives, e.g. setting 100L and then null
     * leaves 100.
     */
    public void setLatestSpaceOperationTpTimestamp(Long latestSpaceOperationTpTimestamp) {
        if(latestSpaceOperationTpTimestamp != null) {
            this.latestSpaceOperationTpTimestamp = latestSpaceOperationTpTimestamp;
        }
    }

    public Long getLatestAllServicesCpuAndRamTimestamp() {
        return latestAllServicesCpuAndRamTimestamp;
    }

    public void setLatestAllServicesCpuAndRamTimestamp(Long latestAllServicesCpuAndRamTimestamp) {
        if(latestAllServicesCpuAndRamTimestamp != null) {
            this.latestAllServicesCpuAndRamTimestamp = latestAllServicesCpuAndRamTimestamp;
        }
    }

    /**
     * Unlike the session-wide setters, a null timestamp is stored here and replaces any earlier
     * value for that service.
     */
    public void setLatestSpaceOperationTpTimestampsPerService(String serviceName,Long timestamp){
        this.latestSpaceOperationTpTimestampsPerService.put(serviceName,timestamp);
    }
    public Long getLatestSpaceOperationTpTimestampsPerService(String serviceName){
        return this.latestSpaceOperationTpTimestampsPerService.get(serviceName);
    }

    public void setLatestCpuAndRamTimestampsPerService(String serviceName,Long timestamp){
        this.latestCpuAndRamTimestampsPerService.put(serviceName,timestamp);
    }
    public Long getLatestCpuAndRamTimestampsPerService(String serviceName){
        return this.latestCpuAndRamTimestampsPerService.get(serviceName);
    }

    public void setLatestBlobStoreOffheapTimestampsPerService(String serviceName,Long timestamp){
        this.latestBlobStoreOffheapTimestampsPerService.put(serviceName,timestamp);
    }
    /**
     * Returns null both for a service that was never set and for one cleared by removeService.
     */
    public Long getLatestBlobStoreOffheapTimestampsPerService(String serviceName){
        return this.latestBlobStoreOffheapTimestampsPerService.get(serviceName);
    }


}
