/*
 * Pushes monitoring data for services, spaces and their instances to browser sessions, reading it
 * from REST calls through RestApiProvider and from an HSQLDB metrics store through one shared JDBC
 * connection. A new session gets the system version and the server time. When an HSQLDB metrics
 * reporter is defined, it also gets a replay of the cached services and spaces and of the recent
 * metric history. The first session to connect successfully starts three single-thread schedulers.
 * Two of them diff fresh REST and DB data against the shared servicesMap and spacesMap and
 * broadcast added, removed and updated events. The third streams new metric points to every
 * session, using per-session timestamp watermarks so that no point is sent twice. All JSON output
 * goes through one static lock.
 */
package com.mileren.newwebui.websockets.handlers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.commands.utils.CliManagerUtils;
import com.mileren.manager.rest.api.GSAtmosphereClient;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.config.ThresholdSettings;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.utils.OpsManagerScheduledThreadPool;
import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.WebSocketEventTypes;
import com.mileren.newwebui.websockets.events.ServerTimestampMessage;
import com.mileren.newwebui.websockets.events.SystemVersionMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServiceMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsHistoryMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceHostsUtilization;
import com.mileren.newwebui.websockets.events.instances.ServiceInstanceMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceInstancesMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceSpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.spaces.HeapReport;
import com.mileren.newwebui.websockets.events.spaces.SpaceMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import com.mileren.rest.client.java.model.DataTypeCountPerPartitions;
import com.mileren.rest.client.java.model.EnvironmentInfo;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ExtendedSpaceTypeStatistics;
import com.mileren.rest.client.java.model.ExtendedSpaceTypesStatistics;
import com.mileren.rest.client.java.model.IndexAndTypes;
import com.mileren.rest.client.java.model.ObjectTypeMetadata;
import com.mileren.rest.client.java.model.ObjectTypesProperties;
import com.mileren.rest.client.java.model.ObjectsTypesMetadata;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitTopology;
import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceUtilization;
import com.mileren.start.SystemBoot;
import com.mileren.start.SystemLocations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.j_spaces.kernel.JSpaceUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection, the two caches and the pollers belong to one handler instance, while the session
 * registry, the Gson encoder, the send lock and the threshold settings are static and therefore
 * shared by every instance in the JVM.
 */
public class WebSocketSessionHandler {

    /**
     * Also serves as the monitor that afterConnectionEstablished locks while it lazily creates the
     * shared connection, so two sessions connecting at once cannot both open one.
     */
    private DataSource dataSource;
    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());
    /**
     * Keyed by the client's uuid. Entries are added on connect and removed on close, and the
     * poller threads iterate the map while this happens, which the ConcurrentHashMap allows
     * without locking. Each wrapper also carries that session's metric watermarks.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();
    /**
     * Sends every Date field as a JSON number of epoch milliseconds and reads one back from a
     * long, so clients get plain numbers instead of Gson's default date strings.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) ->
                    new Date(json.getAsJsonPrimitive().getAsLong()))
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) ->
                    new JsonPrimitive(src.getTime())).create();
    /**
     * One connection shared by the connecting thread and all pollers for every HsqlDbDataHandler
     * query. It stays null until the first session connects, and both destroy and the shutdown
     * hook close it.
     */
    private Connection connection;
    /**
     * Flipped from false to true by the first connection that gets through connection setup, so
     * the pollers and the shutdown hook are set up at most once per handler.
     */
    private AtomicBoolean isMetricsPollingFromDbInvoked = new AtomicBoolean(false);
    /**
     * The three pollers' schedulers, shut down by destroy.
     */
    private final List<ScheduledExecutorService> pollers = new CopyOnWriteArrayList<>();
    /**
     * Stays null until retrieveExistingServicesAndSendEvent gets a non-null REST answer. While it
     * is null, the services poller and every per-service method return early. Once set, it is the
     * ConcurrentHashMap built there, keyed by service name, which the services poller then mutates
     * in place.
     */
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
    /**
     * Keyed by space name, with the same lifecycle as servicesMap: null until the first successful
     * REST fetch in retrieveExistingSpacesUtilizationAndSendEvent. While it is null, the spaces
     * poller does nothing.
     */
    private Map<String, ExtendedSpaceWrapper> spacesMap = null;

    /**
     * Initial delay and period, in seconds, of the services and spaces pollers. The metrics poller
     * uses its own 5-second period.
     */
    private static final int GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS = 3;

    /**
     * Static, so it serializes sendMe calls across all sessions, all threads and all handler
     * instances.
     */
    private static final Object _lock = new Object();
    /**
     * Loaded once at class initialization. A file watch keeps it current between postConstruct and
     * destroy. getLimitFraction reads it with a per-service key and falls back to a per-type key.
     */
    private static final ThresholdSettings thresholdSettings = new ThresholdSettings(
            ThresholdSettings.loadProperties());

    public WebSocketSessionHandler(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Steps run in a fixed order: make sure the DB connection exists, register the session, send
     * version and time, replay history, then start the pollers once. Every failure is logged, and
     * none reaches the caller.
     */
    public void afterConnectionEstablished(GSAtmosphereClient session) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("afterConnectionEstablished, connect from "
                    + session.resource().getRequest().getRemoteAddr() + ", session id=" + session.uuid() +
                    ", sessions list size=" + sessions.size());
        }

        try {
            // A connect that finds the connection already open skips creation. Only the first
            // connect, or the first after a failed attempt, calls initConnection.
            synchronized (dataSource) {
                if (connection == null) {
                    try {
                        initConnection();
                    } catch (Throwable t) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error("Failed to create connection to HSQLDB using datasource [" +
                                    dataSource + "] due to:" + t.toString(), t);
                        }
                        // Returning here means the session is never added to sessions, so it gets
                        // neither this connect's messages nor any broadcast. The next connect
                        // tries to open the connection again.
                        return;
                    }
                }
            }

            WebSocketSessionWrapper webSocketSessionWrapper = new WebSocketSessionWrapper(session);
            // The session is registered before its history is sent, so a poller that is already
            // running may include it in a broadcast during the replay. A second connect with the
            // same uuid replaces the wrapper and with it that session's watermarks.
            sessions.put(session.uuid(), webSocketSessionWrapper);

            sendSystemVersionInfoMessage(session);
            sendServerTimestampMessage(session);

            // Without a metrics reporter the session gets only the version and time messages,
            // because retrieveNewDataPeriodically also schedules nothing in that case.
            if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
                retrieveExistingData(session, webSocketSessionWrapper);
            }

            // Called on every connect, but the compare-and-set inside lets only the first call
            // schedule anything.
            invokeRetrievingDataPeriodically();
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while establishing connection message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Services go first because they fill servicesMap. Spaces read cache-hit data through
     * getCacheHitPercent from it, and the instance and per-service history steps return at once
     * while it is still null. The timestamps returned here seed this session's watermarks, so the
     * pollers send only points newer than what the replay covered.
     */
    private void retrieveExistingData(GSAtmosphereClient session, WebSocketSessionWrapper webSocketSessionWrapper) {
        retrieveExistingServicesAndSendEvent(session);
        retrieveExistingSpacesUtilizationAndSendEvent(session);
        retrieveExistingServiceInstancesAndSendEvent(session);
        // Null when the history has no throughput points or the query failed. The wrapper then
        // keeps its current value and the pollers fall back to getDefaultFromTimestamp.
        Long latestSpaceOperationTpTimestamp = retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(session);
        if (latestSpaceOperationTpTimestamp != null) {
            webSocketSessionWrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationTpTimestamp);
        }

        // These three per-service replays, like the host utilization step, set watermarks on every
        // registered session, not only on this one.
        retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(session);
        retrieveExistingAllServicesMetricsAndSendEventPerService(session);
        retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(session);
        retrieveExistingServicesHostUtilizationInfoPerService(session);

        // One value seeds two watermarks. The generic "latest retrieved" one filters the
        // all-services CPU/RAM points in retrieveNewAllServicesMetrics, and the other feeds
        // getMinAllServicesCpuAndRamTimestamp, which sets where the next query starts.
        Long latestAllServiceCpuAndRamTimestamp = retrieveExistingAllServicesMetricsAndSendEvent(session);
        if (latestAllServiceCpuAndRamTimestamp != null) {
            webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(latestAllServiceCpuAndRamTimestamp);
            webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(latestAllServiceCpuAndRamTimestamp);
        }
    }

    /**
     * The gate keeps the schedulers and the shutdown hook from being created twice when many
     * sessions connect.
     */
    private void invokeRetrievingDataPeriodically() {
        if (isMetricsPollingFromDbInvoked.compareAndSet(false, true)) {
            retrieveNewDataPeriodically();
            // A JVM shutdown hook registered through SystemBoot. It closes the shared connection
            // even when destroy never runs. If destroy has already closed it, a second close on a
            // closed JDBC connection has no effect.
            SystemBoot.addShutdownHook(new Thread(WebSocketSessionHandler.class.getName()) {
                @Override
                public void run() {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            if (_logger.isWarnEnabled()) {
                                _logger.warn("Caught exception while closing the web socket connection", e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the server's current epoch milliseconds. A failed send is only logged, and the connect
     * sequence goes on.
     */
    private void sendServerTimestampMessage(GSAtmosphereClient session) {
        try {
            sendMessage(new Message(WebSocketEventTypes.SERVER_TIMESTAMP, new ServerTimestampMessage(System.currentTimeMillis())), session);
        } catch (Throwable t) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending server timestamp message due to " + t.toString(), t);
            }
        }
    }

    /**
     * Makes one REST call per connect. When the version is unavailable, the session gets no
     * version message, and this is logged at info level, not as an error.
     */
    private void sendSystemVersionInfoMessage(GSAtmosphereClient session) {
        EnvironmentInfo environmentInfo = RestApiProvider.getVersionFromRest();
        if (environmentInfo != null) {
            try {
                sendMessage(new Message(WebSocketEventTypes.SYSTEM_VERSION, new SystemVersionMessage(environmentInfo.getVersion())), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending system version message due to " + t.toString(), t);
                }
            }
        } else {
            _logger.info("Could not extract the product's version information");
        }
    }

    /**
     * Throws SQLException to its one caller, which logs it and aborts the connect. On failure the
     * connection field stays null, so the next connect retries.
     */
    private void initConnection() throws SQLException {
        connection = dataSource.getConnection();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Connection to DB created");
        }
    }

    /**
     * Schedules nothing when no reporter is defined. The invocation flag is already true by then,
     * so later connects will not try again.
     */
    private void retrieveNewDataPeriodically() {
        if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
            retrieveNewMetricsAndSendEventPeriodically();
            retrieveServicesMetricsAndSendEventPeriodically();
            retrieveSpacesMetricsAndSendEventPeriodically();
        }
    }

    /**
     * Starts the file watch on the threshold settings, so limit changes take effect in
     * getLimitFraction without a restart.
     */
    @PostConstruct
    public void postConstruct() {
        thresholdSettings.registerWatchForModifications();
    }

    /**
     * Stops the file watch, interrupts the pollers through shutdownNow, and closes the shared
     * connection. Session-bound tasks already handed to the shared pool in
     * OpsManagerScheduledThreadPool are not cancelled here.
     */
    @PreDestroy
    public void destroy() {
        thresholdSettings.unRegisterWatchForModifications();
        pollers.forEach(ScheduledExecutorService::shutdownNow);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                _logger.warn("Caught exception while closing the web socket connection", e);
            }
        }
    }

    /**
     * On the first call, builds servicesMap from REST and DB data and sends each service to this
     * session. Later calls replay the cached wrappers. Connections take turns here, and the map is
     * published only once filled. If REST returns null the map stays null, and the next
     * connection tries again.
     */
    private synchronized void retrieveExistingServicesAndSendEvent(GSAtmosphereClient session) {
        // The first branch is both the initial load and the retry path. servicesMap is still null
        // after an earlier REST failure or an exception in this block.
        try {
            if (servicesMap == null) {
                // One REST call for the service list. Below it come one REST call per service for
                // its instances, so the time to build grows with the number of services.
                List<ExtendedProcessingUnit> responseData = RestApiProvider.getServicesFromRest();
                if (responseData != null) {
                    // A ConcurrentHashMap because the services poller later puts and removes
                    // entries while other pollers and connecting threads iterate it.
                    Map<String, ExtendedProcessingUnitWrapper> services = new ConcurrentHashMap<>();
                    // Each of the five DB maps is read once for the whole build and looked up by
                    // service name. A service with no rows gets null from these maps, which later
                    // counts as zero usage and zero alerts.
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb =
                            HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb =
                            HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb(connection);

                    for (ExtendedProcessingUnit processingUnit : responseData) {
                        String serviceName = processingUnit.getName();
                        List<ProcessingUnitInstanceUtilization> serviceInstances =
                                RestApiProvider.getServiceInstancesUtilizationFromRest(serviceName);

                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(processingUnit,
                                        cpuUtilizationInfoFromHsqlDb,
                                        ramUtilizationPercentInfoFromHsqlDb,
                                        ramUtilizationBytesInfoFromHsqlDb,
                                        replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                        replicationRedologSizeUtilizationInfoFromHsqlDb,
                                        serviceInstances);

                        services.put(serviceName, extendedProcessingUnitWrapper);
                        // Each service is sent as soon as it is built. If a later service throws,
                        // this session has seen a partial list and servicesMap stays null.
                        sendServiceMessage(WebSocketEventTypes.SERVICE_ADDED, extendedProcessingUnitWrapper, session);
                    }
                    // Published only after every service is in the map, so readers never see a
                    // half-built cache through this field.
                    servicesMap = services;
                }
            } else {
                Collection<ExtendedProcessingUnitWrapper> existingServices = servicesMap.values();
                for (ExtendedProcessingUnitWrapper processingUnitWrapper : existingServices) {
                    sendServiceMessage(WebSocketEventTypes.SERVICE_ADDED, processingUnitWrapper, session);
                }
            }
        } catch (Throwable t) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing services and sending event due:" + t.toString(), t);
            }
        }
    }

    /**
     * Also synchronized on this handler, so it never runs at the same time as the services build.
     * It reads servicesMap through getCacheHitPercent and depends on the services build having
     * finished first to get MemoryXtend cache-hit values.
     */
    private synchronized void retrieveExistingSpacesUtilizationAndSendEvent(GSAtmosphereClient session) {
        try {
            if (spacesMap == null) {
                List<SpaceUtilization> responseData = RestApiProvider.getSpacesUtilizationFromRest();
                if (responseData != null) {
                    Map<String, ExtendedSpaceWrapper> spaces = new ConcurrentHashMap<>();
                    // Read counts for plain and multiple reads, nested by space name, then
                    // partition id, then a list of samples. handleReadMetricsFromDb turns the
                    // first and last sample of each partition into a delta.
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMetrics =
                            HsqlDbDataHandler.getSpaceInstancesReadMetrics(connection);
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMultipleMetrics =
                            HsqlDbDataHandler.getSpaceInstancesReadMultipleMetrics(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb =
                            HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(connection);
                    // Per-type read counts from only the last few seconds (see
                    // retrieveAllSpacesDataTypeReadCountMetrics), keyed by space name, then type
                    // name, then an integer key.
                    Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();

                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();
                        // Null unless the owning service is cached and labelled MEMORYXTEND and
                        // the DB has cache-hit rows for it.
                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        List<SpaceInstance> spaceInstances =
                                RestApiProvider.getSpaceInstancesUtilizationFromRest(spaceName);

                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readCounts =
                                spaceInstancesReadMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readMultipleCounts =
                                spaceInstancesReadMultipleMetrics.get(spaceName);
                        Map<String, Long> readCountsDelta = handleReadMetricsFromDb(readCounts, readMultipleCounts);
                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes =
                                spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        // Per-partition RAM is filled only when the service has RAM rows and the
                        // space has read-count samples, because the samples' last entries decide
                        // which instance reports for each partition. Otherwise it is null.
                        ExtendedSpaceWrapper spaceWrapper = new ExtendedSpaceWrapper(spaceUtilization, spaceInstances,
                                readCountsDelta, instancesRamUtilizationInBytes != null && readCounts != null ?
                                getPrimaryInstancesOnlyRamUtilization(instancesRamUtilizationInBytes.getInstancesAvgUtilization(),
                                        readCounts.values()) : null, cacheHitPercent, spaceDataTypesReadCounts.get(spaceName));
                        spaces.put(spaceName, spaceWrapper);
                        sendSpaceMessage(WebSocketEventTypes.SPACE_ADDED, spaceWrapper, session);
                    }
                    // Published only after the loop, like servicesMap. An exception midway leaves
                    // spacesMap null, so the next connect rebuilds it.
                    spacesMap = spaces;
                }
            } else {
                Collection<ExtendedSpaceWrapper> existingSpaces = spacesMap.values();
                for (ExtendedSpaceWrapper spaceWrapper : existingSpaces) {
                    sendSpaceMessage(WebSocketEventTypes.SPACE_ADDED, spaceWrapper, session);
                }
            }
        } catch (Throwable t) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing spaces and sending event due to " + t.toString(), t);
            }
        }
    }

    /**
     * Returns the last value in the iteration order of the DB's cache-hit map for the service. It
     * does not average. The cast means the DB layer must supply a Double here, and any other
     * Number type would throw ClassCastException, which the callers catch.
     */
    private Double getCacheHitPercent(String serviceName) {
        Double cacheHitPercent = null;
        // servicesMap may still be null when called from the spaces build, if the services REST
        // call failed.
        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper = servicesMap != null ? servicesMap.get(serviceName) : null;
        if (extendedProcessingUnitWrapper != null) {
            ExtendedProcessingUnit.ProcessingUnitLabelEnum serviceLabel = extendedProcessingUnitWrapper.getProcessingUnit().getProcessingUnitLabel();
            if (serviceLabel == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND) {
                Map<Long, Number> existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService =
                        HsqlDbDataHandler.getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService(connection, serviceName);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("> content existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService=" +
                            Arrays.toString(existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.entrySet().toArray(
                                    new Map.Entry[existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.size()])));
                }
                if (!existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.isEmpty()) {
                    Iterator<Number> iterator = existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.values().iterator();
                    Number cacheHitPercentLocal = null;
                    while (iterator.hasNext()) {
                        cacheHitPercentLocal = iterator.next();
                    }
                    cacheHitPercent = (Double) cacheHitPercentLocal;
                }
            }
        }
        return cacheHitPercent;
    }

    /**
     * For each partition in the read map, the result is (last read total minus first) plus (last
     * read-multiple total minus first). For example, read totals 100, 130, 160 give 60,
     * read-multiple totals 10, 25 give 15, and the partition maps to 75. A null read map gives an
     * empty result. Partitions that appear only in the read-multiple map are ignored.
     */
    private Map<String, Long> handleReadMetricsFromDb(Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesReadMetricsMap,
                                                      Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesReadMultipleMetricsMap) {
        Map<String, Long> retMap = new HashMap<>();

        if (spaceInstancesReadMetricsMap != null) {
            Set<String> partitionsIds = spaceInstancesReadMetricsMap.keySet();
            for (String partitionId : partitionsIds) {

                List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappers =
                        spaceInstancesReadMetricsMap.get(partitionId);
                List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadMultipleOperationsCountWrappers =
                        spaceInstancesReadMultipleMetricsMap != null ? spaceInstancesReadMultipleMetricsMap.get(partitionId) : null;

                long totalReadDelta = 0;
                // An empty read list adds 0, yet the partition is still put with whatever the
                // read-multiple list contributes.
                if (!spaceInstanceReadOperationsCountWrappers.isEmpty()) {
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperFirst =
                            spaceInstanceReadOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperLast =
                            spaceInstanceReadOperationsCountWrappers.get(spaceInstanceReadOperationsCountWrappers.size() - 1);
                    long readCountDelta = spaceInstanceReadOperationsCountWrapperLast.getReadTotalCount() -
                            spaceInstanceReadOperationsCountWrapperFirst.getReadTotalCount();
                    totalReadDelta += readCountDelta;
                }
                // A partition with no read-multiple samples, or a null read-multiple map,
                // contributes only its read delta.
                if (spaceInstanceReadMultipleOperationsCountWrappers != null &&
                        !spaceInstanceReadMultipleOperationsCountWrappers.isEmpty()) {
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadMultipleOperationsCountWrapperFirst =
                            spaceInstanceReadMultipleOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadMultipleOperationsCountWrapperLast =
                            spaceInstanceReadMultipleOperationsCountWrappers.get(spaceInstanceReadMultipleOperationsCountWrappers.size() - 1);
                    long readMultipleCountDelta = spaceInstanceReadMultipleOperationsCountWrapperLast.getReadTotalCount() -
                            spaceInstanceReadMultipleOperationsCountWrapperFirst.getReadTotalCount();
                    totalReadDelta += readMultipleCountDelta;
                }
                retMap.put(partitionId, totalReadDelta);
            }
        }

        return retMap;
    }

    /**
     * Sends each cached service's instances to this session, and nothing while servicesMap is
     * null. A failure for one service is logged, and the rest still go out.
     */
    private void retrieveExistingServiceInstancesAndSendEvent(GSAtmosphereClient session) {
        if (servicesMap == null) {
            return;
        }
        for (ExtendedProcessingUnitWrapper processingUnitWrapper : servicesMap.values()) {
            try {
                String serviceName = processingUnitWrapper.getProcessingUnit().getName();
                // Takes the instances from the cached wrapper, which the initial build filled from
                // REST and the poller's instance sync keeps current. A service without instances
                // sends nothing, because sendServiceInstancesMessage returns early on an empty
                // collection.
                sendServiceInstancesMessage(WebSocketEventTypes.SERVICE_INSTANCES_ADDED, serviceName, processingUnitWrapper.getProcessingUnit().getProcessingUnitType(), processingUnitWrapper.getInstancesCollection(), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending instance added event due:" + t.toString(), t);
                }
            }
        }
    }

    /**
     * Combines one REST service with its five DB snapshot entries and its instance list into a
     * wrapper that holds the rounded usage figures and the alert counts. serviceInstances is null
     * when the services poller calls this, so instances only come from the initial build or from
     * the instance sync.
     */
    private ExtendedProcessingUnitWrapper populateProcessingUnitWithDataFromDb(ExtendedProcessingUnit processingUnit,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                                                               Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb,
                                                                               List<ProcessingUnitInstanceUtilization> serviceInstances) {
        String serviceName = processingUnit.getName();

        ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper = cpuUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper = ramUtilizationPercentInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper = ramUtilizationBytesInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper = replicationRedologUsedPercentUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper = replicationRedologSizeUtilizationInfoFromHsqlDb.get(serviceName);

        // Averages over instances. Both utilization figures become 0 when the service has no DB
        // rows.
        double cpuUtilization = calculateServiceUtilizationInPercent(cpuUtilizationAlertsWrapper);
        double ramUtilizationInPercent = calculateServiceUtilizationInPercent(ramUtilizationPercentAlertsWrapper);
        long ramUtilizationInBytes = calculateServiceRamUtilizationInBytes(ramUtilizationBytesAlertsWrapper);
        // The alert counts compare each instance's value with the configured upper limit, taken as
        // a fraction of 1.0 (see getLimitFraction).
        int cpuUtilizationSeverityCounts = getUtilizationSeverityCounts(cpuUtilizationAlertsWrapper,
                getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "cpu"), true);
        int ramUtilizationSeverityCounts = getUtilizationSeverityCounts(ramUtilizationPercentAlertsWrapper,
                getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "ram"), false);
        // -1 marks the redo-log count as not applicable. It stays -1 for every type except
        // STATEFUL, and since -1 is never above 0, calculateServiceSeverityState ignores it.
        int replicationRedologUtilizationUsedPercentSeverityCounts = -1;

        if( processingUnit.getProcessingUnitType().equals(ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL ) ) {
            replicationRedologUtilizationUsedPercentSeverityCounts = getUtilizationSeverityCounts(replicationRedoLogUsedPercentAlertsWrapper,
                    getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "redolog"), false);
        }

        // The utilization values pass through WebUiUtils.decimalFormatter and back to double, so
        // the wrapper holds them rounded to that formatter's pattern. isProcessingUnitsEqual later
        // compares these rounded values.
        ExtendedProcessingUnitWrapper wrapper =
                new ExtendedProcessingUnitWrapper(processingUnit,
                        cpuUtilizationSeverityCounts, ramUtilizationSeverityCounts,
                        replicationRedologUtilizationUsedPercentSeverityCounts,
                        Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUtilization)),
                        Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUtilizationInPercent)),
                        ramUtilizationInBytes, cpuUtilizationAlertsWrapper, ramUtilizationPercentAlertsWrapper,
                        ramUtilizationBytesAlertsWrapper, replicationRedoLogUsedPercentAlertsWrapper,
                        replicationRedoLogSizeAlertsWrapper, serviceInstances);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Create ExtendedProcessingUnitWrapper:" + wrapper +
                    ", cpuUtilization=" + cpuUtilization + ", ramUtilizationInPercent=" + ramUtilizationInPercent);
        }
        return wrapper;
    }

    /**
     * Averages the per-instance values. For 0.2, 0.4 and 0.9 the result is 0.5. A null wrapper or
     * an empty map gives 0, which avoids dividing by zero. Every value must be a Double, or the
     * cast throws.
     */
    private double calculateServiceUtilizationInPercent(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        double retValue = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            double sum = 0;
            for (Number val : values) {
                sum += (Double) val;
            }
            if (!values.isEmpty()) {
                retValue = (sum / values.size());
            }
        }
        return retValue;
    }

    /**
     * Sums the per-instance byte counts, so three instances at 100, 200 and 300 bytes give 600. A
     * null wrapper gives 0. Every value must be a Long.
     */
    private long calculateServiceRamUtilizationInBytes(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        long retValue = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            for (Number val : values) {
                retValue += (Long) val;
            }
        }
        return retValue;
    }

    /**
     * Reads the space's heap report from the ui/heapReports folder under the configured config
     * directory, a file named after the space. Jackson accepts a single value where an array is
     * expected and skips unknown properties. A missing or unreadable file is logged at error level
     * and yields null, and the space message is still sent.
     */
    private HeapReport getReport(String spaceName) {
        Path location = SystemLocations.singleton().config().toAbsolutePath();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        HeapReport report = null;
        try {
            report = objectMapper.readValue(new File(location + "/ui/heapReports/" + spaceName + ".json"), HeapReport.class);
        } catch (IOException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while reading [" + spaceName + "] heap report json due to " + e.toString(), e);
            }
        }
        return report;
    }

    /**
     * Builds a full snapshot of the space for SPACE_ADDED and SPACE_UPDATED, or only its name for
     * SPACE_REMOVED. The heap report file is read first, in every case, including removals.
     */
    private void sendSpaceMessage(String spaceMessageId, ExtendedSpaceWrapper spaceWrapper, GSAtmosphereClient session) {
        SpaceUtilization spaceUtilization = spaceWrapper.getSpaceUtlization();
        String spaceName = spaceUtilization.getName();
        HeapReport latestHeapReport = getReport(spaceName);
        SpaceMessage message;

        if (spaceMessageId.equals(WebSocketEventTypes.SPACE_REMOVED)) {
            message = new SpaceMessage(spaceName);
        } else {
            String serviceName = spaceUtilization.getServiceName();
            Boolean persistent = spaceUtilization.isPersistent();
            Boolean secured = spaceUtilization.isSecured();
            ProcessingUnitTopology topology = spaceUtilization.getTopology();
            // A topology without these values is reported as 0 backups and 1 partition. For
            // example, a null backup count with 4 partitions gives 0 and 4.
            Integer backupsPerPartition = topology.getBackupsPerPartition() != null ? topology.getBackupsPerPartition() : 0;
            Integer partitions = topology.getPartitions() != null ? topology.getPartitions() : 1;
            String clusterSchema = topology.getSchema() != null ? topology.getSchema().getValue() : null;
            Double cacheHitPercent = spaceWrapper.getCacheHitPercent();

            Map<String, SpaceTypeStatistics> retObjectTypes = new HashMap<>();
            ObjectsTypesMetadata objectTypesMetadata = spaceUtilization.getObjectTypesMetadata();
            ExtendedSpaceTypesStatistics objectTypes = spaceUtilization.getObjectTypes();

            // Per-type statistics are sent only when both the metadata and the statistics are
            // non-empty. Otherwise the message carries an empty type map.
            if (objectTypesMetadata != null && !objectTypesMetadata.isEmpty() && objectTypes != null && !objectTypes.isEmpty()) {
                Set<String> types = objectTypesMetadata.keySet();
                Map<String, Map<Integer, Long>> dataTypesReadCounts = spaceWrapper.getDataTypesReadCounts();
                // Types are taken from the metadata key set, so a type that has statistics but no
                // metadata is left out.
                for (String type : types) {
                    ObjectTypeMetadata objectTypeMetadata = objectTypesMetadata.get(type);
                    ExtendedSpaceTypeStatistics spaceTypesStatistics = objectTypes.get(type);

                    // One REST call per type per message. A space with 20 types sent to 3 sessions
                    // costs 60 calls.
                    ObjectTypesProperties spaceTypeProperties = RestApiProvider.getSpaceTypePropertiesFromRest(spaceName, type);
                    String id = objectTypeMetadata != null ? objectTypeMetadata.getId() : null;
                    String routing = objectTypeMetadata != null ? objectTypeMetadata.getRouting() : null;
                    List<IndexAndTypes> indexes = objectTypeMetadata != null ? objectTypeMetadata.getIndexes() : null;
                    Integer entriesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getEntries() : null;
                    Integer notifyTemplatesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getNotifyTemplates() : null;
                    DataTypeCountPerPartitions dataTypeCountsPerPartitions = spaceTypesStatistics != null ? spaceTypesStatistics.getDataTypeCountsPerPartitions() : null;

                    retObjectTypes.put(type, new SpaceTypeStatistics(entriesCount, notifyTemplatesCount,
                            id, routing, indexes, spaceTypeProperties, dataTypeCountsPerPartitions,
                            dataTypesReadCounts != null ? dataTypesReadCounts.get(type) : null));
                }
            }

            message = new SpaceMessage(spaceName, latestHeapReport, serviceName,
                    persistent, secured, clusterSchema, partitions, backupsPerPartition,
                    cacheHitPercent, spaceUtilization.getSpaceMaxHeapInBytes(),
                    retObjectTypes, spaceWrapper.getReadCountsDelta(), spaceWrapper.getRamUtilization());
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Existing space before send:" + message);
        }

        try {
            sendMessage(new Message(spaceMessageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] details message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Skips sending when no type changed. The spaces poller records an empty map for every changed
     * space, so this check is what suppresses those empty updates.
     */
    private void sendSpaceObjectsTypesUpdatedMessage(String spaceName, Map<String, SpaceTypeStatistics> updatedObjectTypes, GSAtmosphereClient session) {
        if (!updatedObjectTypes.isEmpty()) {
            // The six-argument SpaceMessage carries one update at a time: here only the type
            // statistics slot is filled, and the other update slots stay null.
            SpaceMessage message = new SpaceMessage(spaceName, null, null, updatedObjectTypes, null, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space objects updated before send:" + message);
            }

            try {
                sendMessage(new Message(WebSocketEventTypes.SPACE_OBJECTS_UPDATED, message), session);
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] objects updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Uses the same message slot as the object-types update but a separate event id. The entries
     * here carry only per-type read counts, as built by compareAndReturnChangedDataTypeReadCounts.
     */
    private void sendDataTypeReadCountUpdatedMessage(String spaceName, Map<String, SpaceTypeStatistics> updatedDataTypeReadCount, GSAtmosphereClient session) {
        if (!updatedDataTypeReadCount.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, updatedDataTypeReadCount, null, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space objects updated before send:" + message);
            }

            try {
                sendMessage(new Message(WebSocketEventTypes.SPACE_DATA_TYPE_READ_COUNT_UPDATED, message), session);
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] data type read counts updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Values are the per-partition read deltas from handleReadMetricsFromDb. The poller passes the
     * whole new map whenever any partition's delta differs.
     */
    private void sendSpaceReadDeltasUpdatedMessage(String spaceName, Map<String, Long> readDeltasMetrics, GSAtmosphereClient session) {
        if (!readDeltasMetrics.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, null, readDeltasMetrics, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space instances read count before send:" + message);
            }

            try {
                sendMessage(new Message(WebSocketEventTypes.SPACE_INSTANCES_READ_COUNT_DELTAS, message), session);
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] read counts delta message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Values are per-partition RAM figures from getPrimaryInstancesOnlyRamUtilization. The poller
     * sends them for every changed space that has such data, whether or not the RAM itself
     * changed.
     */
    private void sendSpaceInstancesUsedRamUpdatedMessage(String spaceName, Map<String, Number> instancesUsedRam, GSAtmosphereClient session) {
        if (!instancesUsedRam.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, null, null, instancesUsedRam);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space instances used ram before send:" + message);
            }

            try {
                sendMessage(new Message(WebSocketEventTypes.SPACE_INSTANCES_USED_RAM, message), session);
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] instances used ram message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Has no emptiness guard. The spaces poller queues a value for this only when the new cache
     * hit is non-null.
     */
    private void sendSpaceCacheHitPercentUpdatedMessage(String spaceName, Double cacheHitPercent, GSAtmosphereClient session) {
        SpaceMessage message = new SpaceMessage(spaceName, cacheHitPercent, null, null, null, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space cache hits before send:" + message);
        }

        try {
            sendMessage(new Message(WebSocketEventTypes.SPACE_CACHE_HIT_UPDATED, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] cache hit percent updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * The value may be null when the new space data has no max heap while the cached one had one,
     * since the poller queues any change.
     */
    private void sendSpaceTotalMaxHeapUpdatedMessage(String spaceName, Long totalMaxHeapInBytes, GSAtmosphereClient session) {
        SpaceMessage message = new SpaceMessage(spaceName, null, totalMaxHeapInBytes, null, null, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space total max heap before send:" + message);
        }

        try {
            sendMessage(new Message(WebSocketEventTypes.SPACE_TOTAL_MAX_HEAP_UPDATED, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] total max heap updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * For SERVICE_REMOVED only the name is sent. Otherwise the message carries type, label,
     * planned and actual instance counts, partition health counts, alert counts, a severity and
     * rounded CPU and RAM percentages.
     */
    private void sendServiceMessage(String serviceMessageId, ExtendedProcessingUnitWrapper processingUnitWrapper, GSAtmosphereClient session) {
        ExtendedProcessingUnit processingUnit = processingUnitWrapper.getProcessingUnit();
        String name = processingUnit.getName();
        ServiceMessage message;
        if (serviceMessageId.equals(WebSocketEventTypes.SERVICE_REMOVED)) {
            message = new ServiceMessage(name);
        } else {
            double usedCpu = processingUnitWrapper.getUsedCpu();
            double usedRamPercent = processingUnitWrapper.getUsedRamPercent();
            double usedRamInBytes = processingUnitWrapper.getUsedRamInBytes();

            ExtendedProcessingUnit.ProcessingUnitTypeEnum processingUnitType = processingUnit.getProcessingUnitType();
            ExtendedProcessingUnit.ProcessingUnitLabelEnum processingUnitLabel = processingUnit.getProcessingUnitLabel();
            ExtendedProcessingUnit.ProcessingUnitLabelTypeEnum processingUnitLabelType = processingUnit.getProcessingUnitLabelType();

            ProcessingUnitTopology topology = processingUnit.getTopology();
            // The planned count comes from the topology through CliManagerUtils, and the actual
            // count is the length of the REST instance list, so the client can show, for example,
            // 2 of 4 instances running.
            int plannedNumberOfInstances = CliManagerUtils.getPlannedInstances(topology);
            List<String> instances = processingUnit.getInstances();
            int actualNumberOfInstances = instances.size();
            Integer disconnectedPartitionsCountInteger = processingUnit.getDisconnectedPartitionsCount();
            Integer naPartitionsCountInteger = processingUnit.getNotAvailablePartitionsCount();
            Integer unhealthyPartitionsCountInteger = processingUnit.getUnhealthyPartitionsCount();
            int ramAlertsCount = processingUnitWrapper.getRamAlertsCount();
            int cpuAlertsCount = processingUnitWrapper.getCpuAlertsCount();
            int redologAlertsCount = processingUnitWrapper.getRedologAlertsCount();

            if (_logger.isDebugEnabled()) {
                if (cpuAlertsCount > 0) {
                    _logger.debug(" service name:" + name + ", cpuAlertsCount=" + cpuAlertsCount);
                }
                _logger.debug("disconnectedPartitionsCountInteger:" + disconnectedPartitionsCountInteger + ", naPartitionsCountInteger:" + naPartitionsCountInteger +
                        ", unhealthyPartitionsCountInteger:" + unhealthyPartitionsCountInteger +
                        ", ramAlertsCount:" + ramAlertsCount + ", cpuAlertsCount:" + cpuAlertsCount + ", redologAlertsCount:" + redologAlertsCount);
            }

            // A count missing from REST is sent as -1, so the client can tell "unknown" from 0.
            int disconnectedPartitionsCount = disconnectedPartitionsCountInteger == null ? -1 : disconnectedPartitionsCountInteger;
            int naPartitionsCount = naPartitionsCountInteger == null ? -1 : naPartitionsCountInteger;
            int unhealthyPartitionsCount = unhealthyPartitionsCountInteger == null ? -1 : unhealthyPartitionsCountInteger;
            // Severity is recomputed from the wrapper on every send, not cached.
            Constants.Severity severityState = calculateServiceSeverityState(processingUnitWrapper);
            message = new ServiceMessage(name, processingUnitType.name().toLowerCase(),
                    processingUnitLabel == null ? "" : processingUnitLabel.name().toLowerCase(),
                    processingUnitLabelType == null ? "" : processingUnitLabelType.name().toLowerCase(),
                    plannedNumberOfInstances, actualNumberOfInstances,
                    disconnectedPartitionsCount, naPartitionsCount, unhealthyPartitionsCount,
                    ramAlertsCount, cpuAlertsCount, redologAlertsCount, severityState.name().toLowerCase(), usedCpu,
                    usedRamPercent);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Existing pu before send:" + message);
        }
        try {
            sendMessage(new Message(serviceMessageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending service [" + name + "] details message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Turns REST instance records into one ServiceInstancesMessage. Each record becomes either an
     * id-only removal entry or a full entry with metrics and alert flags. An empty collection
     * sends nothing.
     */
    private void sendServiceInstancesMessage(String messageId, String serviceName,
                                             ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType,
                                             Collection<ProcessingUnitInstanceUtilization> instances,
                                             GSAtmosphereClient session) {
        if (instances.isEmpty()) {
            return;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Send service instance messages, service:" + serviceName);
        }

        // The limits are looked up once per call, not once per instance, so a threshold edit takes
        // effect from the next message on.
        double cpuLimitFraction = getLimitFraction(serviceName, serviceType, "cpu");
        double ramLimitFraction = getLimitFraction(serviceName, serviceType, "ram");
        double redoLogLimitFraction = getLimitFraction(serviceName, serviceType, "redolog");

        List<ServiceInstanceMessage> instanceMessages = new ArrayList<>(instances.size());
        for (ProcessingUnitInstanceUtilization instance : instances) {
            try {
                String hostId = instance.getHostId();
                String hostAddress = instance.getHostAddress();
                // The pid is what follows the host id and one separator character in the container
                // id. For host id "host-a" and container id "host-a-4711", the substring starts at
                // index 7 and gives "4711".
                String pidStr = instance.getContainerId().substring(hostId.length() + 1);

                ServiceInstanceMessage serviceInstanceMessage;
                if (messageId.equals(WebSocketEventTypes.SERVICE_INSTANCES_REMOVED)) {
                    // Removal entries carry the HSQLDB-form instance id built by WebUiUtils, not
                    // the REST id that added and updated entries use.
                    String instanceIdFromHsqldb = WebUiUtils.createHsqlDbInstanceId(instance);
                    serviceInstanceMessage = new ServiceInstanceMessage(instanceIdFromHsqldb, hostId, hostAddress, pidStr, null);
                } else {
                    String spaceMode = serviceType == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL ? instance.getMode() : null;
                    Double cpuUtilization = instance.getCpuUsedPerc();
                    Double ramUtilizationPercent = instance.getMemoryHeapUsedPerc();
                    Long ramUtilizationBytes = instance.getMemoryHeapUsedInBytes();

                    Double replicationRedoLogUsedPercent = null;
                    Long replicationRedoLogSize = null;
                    Long maxRedoLogCapacity = null;

                    if (serviceType == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) {
                        replicationRedoLogUsedPercent = instance.getRedoLogSizePercent();
                        replicationRedoLogSize = instance.getRedoLogSize();
                        maxRedoLogCapacity = instance.getMaxRedoLogCapacity();
                    }

                    // A flag is true only when the value is strictly above the limit. Below or
                    // equal gives null, not false, and a missing value also gives null.
                    // getUtilizationSeverityCounts uses >=, so a value exactly at the limit counts
                    // toward the service's alert count but sets no instance flag.
                    Boolean cpuAlert = cpuUtilization == null ? null : cpuUtilization > cpuLimitFraction ? true : null;
                    Boolean ramAlert = ramUtilizationPercent == null ? null : ramUtilizationPercent > ramLimitFraction ? true : null;
                    Boolean replRedologAlert = replicationRedoLogUsedPercent == null ? null : replicationRedoLogUsedPercent > redoLogLimitFraction ? true : null;

                    serviceInstanceMessage = new ServiceInstanceMessage(instance.getId(), hostId, hostAddress,
                            pidStr, instance.getMemoryHeapMaxInBytes(), spaceMode, ramUtilizationPercent, ramUtilizationBytes,
                            cpuUtilization, replicationRedoLogUsedPercent, replicationRedoLogSize, maxRedoLogCapacity,
                            ramAlert, cpuAlert, replRedologAlert, instance.getPartitionStatus() != null ? instance.getPartitionStatus().name() : null,
                            instance.getPartitionStatusDescription());
                }
                if (_logger.isDebugEnabled()) {
                    _logger.debug("message:" + serviceInstanceMessage);
                }
                instanceMessages.add(serviceInstanceMessage);
            } catch (Exception e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error(e.toString(), e);
                }
            }
        }
        ServiceInstancesMessage message = new ServiceInstancesMessage(serviceName, instanceMessages);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Existing pu before send:" + message);
        }
        try {
            sendMessage(new Message(messageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending service [" + serviceName + "] instances statistics message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Looks up "<service>.<metric>" first and falls back to "<type>.<metric>", with the type's
     * value lowercased. It takes the upper bound as a percent and divides by 100, so "85" becomes
     * 0.85. An unset or unparsable bound gives 0.0, and any value of 0 or more then counts toward
     * getUtilizationSeverityCounts.
     */
    private double getLimitFraction(String serviceName, ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType, String metricName) {
        String setting = thresholdSettings.get(serviceName.concat(".").concat(metricName),
                serviceType.getValue().toLowerCase().concat(".").concat(metricName));
        String limitPercent = thresholdSettings.parse(setting, ThresholdSettings.Bounds.UPPER);
        if (limitPercent == null) {
            return 0.0;
        }
        return Double.parseDouble(limitPercent) / 100;
    }

    /**
     * Partition health outranks utilization. Any disconnected, unhealthy or unavailable partition
     * gives SEVERE. Otherwise any CPU, RAM or redo-log alert gives WARNING. Otherwise the result
     * is OK. Null counts and the -1 redo-log marker never raise the severity.
     */
    private Constants.Severity calculateServiceSeverityState(ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper) {
        ExtendedProcessingUnit processingUnit = extendedProcessingUnitWrapper.getProcessingUnit();
        Constants.Severity severity = Constants.Severity.OK;
        Integer disconnectedPartitionsCount = processingUnit.getDisconnectedPartitionsCount();
        Integer unhealthyPartitionsCount = processingUnit.getUnhealthyPartitionsCount();
        Integer notAvailablePartitionsCount = processingUnit.getNotAvailablePartitionsCount();
        if ((disconnectedPartitionsCount != null && disconnectedPartitionsCount > 0) ||
                (unhealthyPartitionsCount != null && unhealthyPartitionsCount > 0) ||
                (notAvailablePartitionsCount != null && notAvailablePartitionsCount > 0)) {
            severity = Constants.Severity.SEVERE;
        } else {
            if (extendedProcessingUnitWrapper.getCpuAlertsCount() > 0 ||
                    extendedProcessingUnitWrapper.getRamAlertsCount() > 0 ||
                    extendedProcessingUnitWrapper.getRedologAlertsCount() > 0) {
                severity = Constants.Severity.WARNING;
            }
        }
        return severity;
    }

    /**
     * Decides whether the services poller replaces a cached wrapper and broadcasts
     * SERVICE_UPDATED. It compares rounded RAM percent, the three alert counts, the instance
     * count, the partition health counts, and, for STATELESS services only, the planned instance
     * count. CPU usage is not compared, so a change in CPU alone produces no update event.
     */
    private boolean isProcessingUnitsEqual(ExtendedProcessingUnitWrapper processingUnitWrapper1, ExtendedProcessingUnitWrapper processingUnitWrapper2) {
        if (processingUnitWrapper1 == null && processingUnitWrapper2 == null) {
            return true;
        }
        if (processingUnitWrapper1 != null && processingUnitWrapper2 != null) {
            // Compares the already-rounded doubles exactly, so a change smaller than the
            // formatter's precision counts as equal.
            if (processingUnitWrapper1.getUsedRamPercent() != processingUnitWrapper2.getUsedRamPercent()) {
                return false;
            }
            if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getCpuAlertsCount(), processingUnitWrapper2.getCpuAlertsCount())) {
                return false;
            }
            if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRamAlertsCount(), processingUnitWrapper2.getRamAlertsCount())) {
                return false;
            }
            if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRedologAlertsCount(), processingUnitWrapper2.getRedologAlertsCount())) {
                return false;
            }
            ExtendedProcessingUnit processingUnit1 = processingUnitWrapper1.getProcessingUnit();
            ExtendedProcessingUnit processingUnit2 = processingUnitWrapper2.getProcessingUnit();
            if (processingUnit1 == null && processingUnit2 == null) {
                // When both wrappers lack a processing unit, the fields checked above decide
                // equality alone.
                return true;
            }
            if (processingUnit1 != null && processingUnit2 != null) {
                if (processingUnit1.getInstances().size() != processingUnit2.getInstances().size()) {
                    return false;
                }
                if (!JSpaceUtilities.isObjectEquals(processingUnit1.getDisconnectedPartitionsCount(), processingUnit2.getDisconnectedPartitionsCount())) {
                    return false;
                }
                if (!JSpaceUtilities.isObjectEquals(processingUnit1.getNotAvailablePartitionsCount(), processingUnit2.getNotAvailablePartitionsCount())) {
                    return false;
                }
                if (!JSpaceUtilities.isObjectEquals(processingUnit1.getUnhealthyPartitionsCount(), processingUnit2.getUnhealthyPartitionsCount())) {
                    return false;
                }
                if (processingUnit1.getProcessingUnitType().equals(ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATELESS)) {
                    if (CliManagerUtils.getPlannedInstances(processingUnit1.getTopology()) != CliManagerUtils.getPlannedInstances(processingUnit2.getTopology())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;    // One is null and the other is not null
    }

    /**
     * Decides whether the spaces poller treats a space as changed. Cache hit, per-partition RAM,
     * read deltas, object-type statistics, max heap and per-type read counts are compared in turn.
     * For each, two nulls are equal, a single null is a difference and two values must be equal.
     * Instances and type metadata are not compared.
     */
    private boolean isSpacesEqual(ExtendedSpaceWrapper spaceWrapper1, ExtendedSpaceWrapper spaceWrapper2) {
        if (spaceWrapper1 == null && spaceWrapper2 == null) {
            return true;
        }
        if (spaceWrapper1 != null && spaceWrapper2 != null) {

            SpaceUtilization spaceUtilization1 = spaceWrapper1.getSpaceUtlization();
            SpaceUtilization spaceUtilization2 = spaceWrapper2.getSpaceUtlization();
            // Both space objects may be null and still match. The later fields then read as null
            // on both sides.
            if (((spaceUtilization1 != null && spaceUtilization2 != null) || (spaceUtilization1 == null && spaceUtilization2 == null))) {

                Double cachePercent1 = spaceWrapper1.getCacheHitPercent();
                Double cachePercent2 = spaceWrapper2.getCacheHitPercent();

                if ((cachePercent1 != null && cachePercent2 != null) || (cachePercent1 == null && cachePercent2 == null)) {

                    if (cachePercent1 != null) {
                        if (!cachePercent1.equals(cachePercent2)) {
                            return false;
                        }
                    }

                    Map<String, Number> ramUtilization1 = spaceWrapper1.getRamUtilization();
                    Map<String, Number> ramUtilization2 = spaceWrapper2.getRamUtilization();

                    if ((ramUtilization1 == null && ramUtilization2 == null) ||
                            (ramUtilization1 != null && ramUtilization2 != null)) {

                        if (ramUtilization1 != null) {
                            if (!ramUtilization1.equals(ramUtilization2)) {
                                return false;
                            }
                        }

                        Map<String, Long> readCountsDelta1 = spaceWrapper1.getReadCountsDelta();
                        Map<String, Long> readCountsDelta2 = spaceWrapper2.getReadCountsDelta();

                        if ((readCountsDelta1 == null && readCountsDelta2 == null) ||
                                (readCountsDelta1 != null && readCountsDelta2 != null)) {

                            if (readCountsDelta1 != null) {
                                if (!readCountsDelta1.equals(readCountsDelta2)) {
                                    return false;
                                }
                            }

                            ExtendedSpaceTypesStatistics objectTypes1 = spaceUtilization1 != null ? spaceUtilization1.getObjectTypes() : null;
                            ExtendedSpaceTypesStatistics objectTypes2 = spaceUtilization2 != null ? spaceUtilization2.getObjectTypes() : null;

                            if ((objectTypes1 != null && objectTypes2 != null) || (objectTypes1 == null && objectTypes2 == null)) {

                                if (objectTypes1 != null) {
                                    if (!objectTypes1.equals(objectTypes2)) {
                                        return false;
                                    }
                                }

                                Long maxHeapInBytes1 = spaceUtilization1 != null ? spaceUtilization1.getSpaceMaxHeapInBytes() : null;
                                Long maxHeapInBytes2 = spaceUtilization2 != null ? spaceUtilization2.getSpaceMaxHeapInBytes() : null;

                                if ((maxHeapInBytes1 != null && maxHeapInBytes2 != null) || (maxHeapInBytes1 == null && maxHeapInBytes2 == null)) {

                                    if (maxHeapInBytes1 != null) {
                                        if (!maxHeapInBytes1.equals(maxHeapInBytes2)) {
                                            return false;
                                        }
                                    }

                                    Map<String, Map<Integer, Long>> dataTypesReadCounts1 = spaceWrapper1.getDataTypesReadCounts();
                                    Map<String, Map<Integer, Long>> dataTypesReadCounts2 = spaceWrapper2.getDataTypesReadCounts();


                                    if ((dataTypesReadCounts1 == null && dataTypesReadCounts2 == null) ||
                                            (dataTypesReadCounts1 != null && dataTypesReadCounts2 != null)) {

                                        if (dataTypesReadCounts1 != null) {
                                            if (!dataTypesReadCounts1.equals(dataTypesReadCounts2)) {
                                                return false;
                                            }
                                        }

                                        return true;
                                    } else {
                                        return false;    // One is null and the other is not null
                                    }

                                } else {
                                    return false;    // One is null and the other is not null
                                }
                            } else {
                                return false;    // One is null and the other is not null
                            }
                        } else {
                            return false;    // One is null and the other is not null
                        }
                    } else {
                        return false;    // One is null and the other is not null
                    }
                } else {
                    return false;    // One is null and the other is not null
                }
            } else {
                return false;    // One is null and the other is not null
            }
        }
        return false;    // One is null and the other is not null

    }

    /**
     * Runs every few seconds. It rebuilds every service from REST and the DB, sorts each into new,
     * unchanged, changed or gone against servicesMap, applies the result to the cache and queues
     * per-session events. It does nothing until the initial load has filled servicesMap.
     */
    private void retrieveServicesMetricsAndSendEventPeriodically() {
        Runnable servicesFetchTask = () -> {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Services Task invoked");
            }
            if (servicesMap == null) {
                return;
            }
            try {
                Map<String, ExtendedProcessingUnitWrapper> newServices = new HashMap<>();
                List<ExtendedProcessingUnitWrapper> updatedServices = new ArrayList<>();
                // Starts as a copy of every cached name. Each name REST still reports is struck
                // off, so whatever remains after the loop is a removed service.
                Map<String, ExtendedProcessingUnitWrapper> servicesForRemove = new HashMap<>(servicesMap);
                List<ExtendedProcessingUnit> responseData = RestApiProvider.getServicesFromRest();

                if (responseData != null) {
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb(connection);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("cpuUtilizationInfoFromHsqlDb = " + cpuUtilizationInfoFromHsqlDb);
                    }

                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb =
                            HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb =
                            HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(connection);
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb(connection);

                    for (ExtendedProcessingUnit pu : responseData) {
                        String serviceName = pu.getName();
                        // The null instance list keeps this per-poll rebuild free of per-instance
                        // REST calls. The instance sync at the end of the run handles instances.
                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(pu,
                                        cpuUtilizationInfoFromHsqlDb,
                                        ramUtilizationPercentInfoFromHsqlDb,
                                        ramUtilizationBytesInfoFromHsqlDb,
                                        replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                        replicationRedologSizeUtilizationInfoFromHsqlDb, null);

                        ExtendedProcessingUnitWrapper foundProcessingUnitWrapper = servicesMap.get(serviceName);
                        if (foundProcessingUnitWrapper == null) {
                            newServices.put(serviceName, extendedProcessingUnitWrapper);
                        } else {
                            servicesForRemove.remove(serviceName);
                            // Unchanged services keep their cached wrapper object, refreshed in
                            // place through updateWrappers, and no event is sent for them.
                            if (isProcessingUnitsEqual(foundProcessingUnitWrapper, extendedProcessingUnitWrapper)) {
                                if(servicesMap.containsKey(serviceName)) {
                                    ExtendedProcessingUnitWrapper  existingServiceWrapper = servicesMap.get(serviceName);
                                    existingServiceWrapper.updateWrappers(extendedProcessingUnitWrapper);
                                }
                            } else {
                                // A changed service gets a fresh wrapper that takes over the
                                // cached wrapper's instances before it replaces the cached one.
                                // Without this, the instance sync would find no known instances in
                                // the new wrapper.
                                extendedProcessingUnitWrapper.addInstances(foundProcessingUnitWrapper.getInstances());
                                updatedServices.add(extendedProcessingUnitWrapper);
                            }
                        }
                    }

                    // New services are added, then removed ones dropped, with every session
                    // wrapper told to forget the removed service, then changed ones replaced. The
                    // instance sync below then sees the final set.
                    servicesMap.putAll(newServices);
                    for (String removedPuName : servicesForRemove.keySet()) {
                        servicesMap.remove(removedPuName);
                        for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                        	webSocketWrapper.removeService(removedPuName);
                        }
                    }
                    for (ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper : updatedServices) {
                        servicesMap.put(extendedProcessingUnitWrapper.getProcessingUnit().getName(), extendedProcessingUnitWrapper);
                    }

                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
                    if (_logger.isDebugEnabled()) {
                        _logger.trace("sessions count=" + sessions.size());
                        _logger.trace("existing pu count=" + responseData.size());
                    }
                    // Events go out asynchronously through the shared pool, one task per session.
                    // Each run builds fresh collections, so a queued task never sees the next
                    // run's changes.
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        sendAllServiceEventsToSession(wrapper.getSession(), newServices, updatedServices, servicesForRemove);
                    }
                    // Runs only when the REST call for the service list succeeded. New services
                    // start with no instances, so the sync reports all of theirs as added.
                    retrieveServiceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Failed to retrieve services and to send event due " + e.toString(), e);
                }
            }
        };

        // A single thread means runs never overlap. The try/catch inside the task matters because
        // an exception escaping a scheduleAtFixedRate task cancels all its later runs.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        pollers.add(scheduledExecutorService);
        scheduledExecutorService.scheduleAtFixedRate(
                servicesFetchTask,
                GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS,
                GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS,
                TimeUnit.SECONDS);
    }

    private void sendAllServiceEventsToSession(GSAtmosphereClient session,
                                               Map<String, ExtendedProcessingUnitWrapper> newServices,
                                               List<ExtendedProcessingUnitWrapper> updatedServices,
                                               Map<String, ExtendedProcessingUnitWrapper> servicesForRemove) {
        // Per session, removals go first, then additions, then updates, so a name that was removed
        // and re-added in one run ends as added.
        Runnable sendEventsTask = () -> {
            for (ExtendedProcessingUnitWrapper removedService : servicesForRemove.values()) {
                sendServiceMessage(WebSocketEventTypes.SERVICE_REMOVED, removedService, session);
            }

            for (ExtendedProcessingUnitWrapper newService : newServices.values()) {
                sendServiceMessage(WebSocketEventTypes.SERVICE_ADDED, newService, session);
            }

            for (ExtendedProcessingUnitWrapper updatedService : updatedServices) {
                sendServiceMessage(WebSocketEventTypes.SERVICE_UPDATED, updatedService, session);
            }
        };

        // The send happens on the shared pool, so a slow session does not hold up the poller, and
        // sends for different sessions may run in parallel. The static lock in sendMessage still
        // serializes the actual writes.
        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);
    }

    /**
     * Mirrors the services poller for spaces, and also works out which fields changed so it can
     * send small update messages, not full snapshots. Removed spaces are dropped from spacesMap,
     * but the session wrappers are not told, unlike with services.
     */
    private void retrieveSpacesMetricsAndSendEventPeriodically() {
        Runnable spacesFetchTask = () -> {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Spaces Task invoked");
            }
            if (spacesMap == null) {
                return;
            }
            try {
                Map<String, ExtendedSpaceWrapper> newSpaces = new HashMap<>();
                List<ExtendedSpaceWrapper> updatedSpaces = new ArrayList<>();
                Map<String, Map<String, SpaceTypeStatistics>> updatedSpaceObjectTypesMetadataMap = new HashMap<>();
                Map<String, Double> updatedCacheHitPercentMap = new HashMap<>();
                Map<String, Map<String, Number>> instancesRamUtilizationMap = new HashMap<>();
                Map<String, Map<String, Long>> updatedSpaceReadMetricsDeltasMap = new HashMap<>();
                Map<String, ExtendedSpaceWrapper> spacesForRemove = new HashMap<>(spacesMap);
                Map<String, Long> totalMaxHeapInBytesMap = new HashMap<>();
                Map<String, Map<String, SpaceTypeStatistics>> updatedDataTypeReadCountMap = new HashMap<>();

                // The DB snapshots are queried on every run, even when the REST call returns null
                // and the results go unused.
                List<SpaceUtilization> responseData = RestApiProvider.getSpacesUtilizationFromRest();
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMetrics =
                        HsqlDbDataHandler.getSpaceInstancesReadMetrics(connection);
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadMultipleMetrics =
                        HsqlDbDataHandler.getSpaceInstancesReadMultipleMetrics(connection);
                Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb =
                        HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(connection);
                Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();

                if (responseData != null) {
                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();
                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readCounts =
                                spaceInstancesReadMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readMultipleCounts =
                                spaceInstancesReadMultipleMetrics.get(spaceName);
                        Map<String, Long> readCountsDelta = handleReadMetricsFromDb(readCounts, readMultipleCounts);
                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes =
                                spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);


                        // Built without instances. The cached wrapper's instances are added below
                        // for changed spaces, and new spaces get theirs from
                        // retrieveSpaceInstancesAndSendEvents.
                        ExtendedSpaceWrapper extendedSpaceWrapper = new ExtendedSpaceWrapper(spaceUtilization, null, readCountsDelta,
                                instancesRamUtilizationInBytes != null && readCounts != null ?
                                        getPrimaryInstancesOnlyRamUtilization(instancesRamUtilizationInBytes.getInstancesAvgUtilization(), readCounts.values()) :
                                        null, cacheHitPercent, spaceDataTypesReadCounts.get(spaceName));
                        ExtendedSpaceWrapper foundSpaceWrapper = spacesMap.get(spaceName);
                        if (foundSpaceWrapper == null) {
                            newSpaces.put(spaceName, extendedSpaceWrapper);
                        } else {
                            spacesForRemove.remove(spaceName);
                            // Unlike services, an unchanged space keeps its cached wrapper
                            // untouched. Only a changed space is replaced and produces field-level
                            // updates.
                            if (!isSpacesEqual(foundSpaceWrapper, extendedSpaceWrapper)) {
                                extendedSpaceWrapper.addInstances(foundSpaceWrapper.getInstances());
                                updatedSpaces.add(extendedSpaceWrapper);

                                Map<String, SpaceTypeStatistics> changedSpaceTypes = compareAndReturnChangedDataTypes(spaceName, extendedSpaceWrapper.getSpaceUtlization(), foundSpaceWrapper.getSpaceUtlization());
                                // Stored even when empty. sendSpaceObjectsTypesUpdatedMessage then
                                // skips sending for that space.
                                updatedSpaceObjectTypesMetadataMap.put(spaceName, changedSpaceTypes);
                                Map<String, SpaceTypeStatistics> changedDataTypesReadCount = compareAndReturnChangedDataTypeReadCounts(extendedSpaceWrapper.getDataTypesReadCounts(), foundSpaceWrapper.getDataTypesReadCounts());
                                if (!changedDataTypesReadCount.isEmpty()) {
                                    updatedDataTypeReadCountMap.put(spaceName, changedDataTypesReadCount);
                                }
                                // A cache hit that changes to null is not reported. The client
                                // keeps the last non-null value.
                                if (!JSpaceUtilities.isObjectEquals(foundSpaceWrapper.getCacheHitPercent(), extendedSpaceWrapper.getCacheHitPercent())) {
                                    if (extendedSpaceWrapper.getCacheHitPercent() != null) {
                                        updatedCacheHitPercentMap.put(spaceName, extendedSpaceWrapper.getCacheHitPercent());
                                    }
                                }
                                if (!JSpaceUtilities.isObjectEquals(extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes(),
                                        foundSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes())) {
                                    totalMaxHeapInBytesMap.put(spaceName, extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes());
                                }
                                Map<String, Long> changedReadMetricsDelta = compareAndReturnChangedDataTypes(extendedSpaceWrapper.getReadCountsDelta(),
                                        foundSpaceWrapper.getReadCountsDelta());
                                // A null return means the read deltas are equal, so only changed
                                // spaces get a read-delta message.
                                if (changedReadMetricsDelta != null) {
                                    updatedSpaceReadMetricsDeltasMap.put(spaceName, changedReadMetricsDelta);
                                }
                                // Sent for every changed space that has RAM data, even if only
                                // some other field changed.
                                if (extendedSpaceWrapper.getRamUtilization() != null) {
                                    instancesRamUtilizationMap.put(spaceName, extendedSpaceWrapper.getRamUtilization());
                                }
                            }
                        }
                    }

                    spacesMap.putAll(newSpaces);
                    for (String removedSpaceName : spacesForRemove.keySet()) {
                        spacesMap.remove(removedSpaceName);
                    }
                    for (ExtendedSpaceWrapper extendedSpaceWrapper : updatedSpaces) {
                        spacesMap.put(extendedSpaceWrapper.getSpaceUtlization().getName(), extendedSpaceWrapper);
                    }

                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        sendAllSpaceEventsToSession(wrapper.getSession(), spacesForRemove, newSpaces,
                                updatedSpaceObjectTypesMetadataMap, updatedDataTypeReadCountMap,
                                updatedSpaceReadMetricsDeltasMap, instancesRamUtilizationMap,
                                updatedCacheHitPercentMap, totalMaxHeapInBytesMap);
                    }
                    // Only updates the cached space wrappers' instances. No instance messages are
                    // sent for spaces.
                    retrieveSpaceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Failed to retrieve services and to send event due to " + e.toString(), e);
                }
            }
        };

        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        pollers.add(scheduledExecutorService);
        scheduledExecutorService.scheduleAtFixedRate(spacesFetchTask, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void sendAllSpaceEventsToSession(GSAtmosphereClient session,
                                             Map<String, ExtendedSpaceWrapper> spacesForRemove, Map<String, ExtendedSpaceWrapper> newSpaces,
                                             Map<String, Map<String, SpaceTypeStatistics>> updatedSpaceObjectTypesMetadataMap,
                                             Map<String, Map<String, SpaceTypeStatistics>> updatedDataTypeReadCountMap,
                                             Map<String, Map<String, Long>> updatedSpaceReadMetricsDeltasMap,
                                             Map<String, Map<String, Number>> instancesRamUtilizationMap,
                                             Map<String, Double> updatedCacheHitPercentMap,
                                             Map<String, Long> totalMaxHeapInBytesMap) {
        // Per session, the order is: removals, additions, object-type changes, per-type read
        // counts, read deltas, RAM, cache hit, max heap.
        Runnable sendEventsTask = () -> {
            for (ExtendedSpaceWrapper removedSpace : spacesForRemove.values()) {
                sendSpaceMessage(WebSocketEventTypes.SPACE_REMOVED, removedSpace, session);
            }

            for (ExtendedSpaceWrapper newSpace : newSpaces.values()) {
                sendSpaceMessage(WebSocketEventTypes.SPACE_ADDED, newSpace, session);
            }

            for (Map.Entry<String, Map<String, SpaceTypeStatistics>> entry : updatedSpaceObjectTypesMetadataMap.entrySet()) {
                String spaceName = entry.getKey();
                Map<String, SpaceTypeStatistics> changedSpaceTypes = entry.getValue();
                sendSpaceObjectsTypesUpdatedMessage(spaceName, changedSpaceTypes, session);
            }

            for (Map.Entry<String, Map<String, SpaceTypeStatistics>> entry : updatedDataTypeReadCountMap.entrySet()) {
                String spaceName = entry.getKey();
                Map<String, SpaceTypeStatistics> changedDataTypeReadCount = entry.getValue();
                sendDataTypeReadCountUpdatedMessage(spaceName, changedDataTypeReadCount, session);
            }

            for (Map.Entry<String, Map<String, Long>> entry : updatedSpaceReadMetricsDeltasMap.entrySet()) {
                String spaceName = entry.getKey();
                Map<String, Long> readDeltasMetrics = entry.getValue();
                sendSpaceReadDeltasUpdatedMessage(spaceName, readDeltasMetrics, session);
            }

            for (Map.Entry<String, Map<String, Number>> entry : instancesRamUtilizationMap.entrySet()) {
                String spaceName = entry.getKey();
                Map<String, Number> instancesRam = entry.getValue();
                sendSpaceInstancesUsedRamUpdatedMessage(spaceName, instancesRam, session);
            }

            for (Map.Entry<String, Double> entry : updatedCacheHitPercentMap.entrySet()) {
                String spaceName = entry.getKey();
                Double cacheHitPercent = entry.getValue();
                sendSpaceCacheHitPercentUpdatedMessage(spaceName, cacheHitPercent, session);
            }

            for (Map.Entry<String, Long> entry : totalMaxHeapInBytesMap.entrySet()) {
                String spaceName = entry.getKey();
                Long totalMaxHeapInBytes = entry.getValue();
                sendSpaceTotalMaxHeapUpdatedMessage(spaceName, totalMaxHeapInBytes, session);
            }
        };

        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);
    }

    /**
     * Gives one RAM value per partition, picking the instance named in the last read-count sample
     * of that partition's list. For example, if partition "1" has its last sample from instance
     * "pu~1" and the RAM map holds 512 for "pu~1", the result contains "1" mapped to 512.
     * Partitions whose instance has no RAM entry, or whose list is empty, are left out.
     */
    private Map<String, Number> getPrimaryInstancesOnlyRamUtilization(Map<String, Number> instancesAvgUtilization,
                                                                      Collection<List<SpaceInstanceReadOperationsCountWrapper>> readCounts) {
        Map<String, Number> retVal = new HashMap<>();
        for (List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList : readCounts) {
            if (!spaceInstanceReadOperationsCountWrappersList.isEmpty()) {
                SpaceInstanceReadOperationsCountWrapper lastSpaceInstanceReadOperationsCountWrapper =
                        spaceInstanceReadOperationsCountWrappersList.get(spaceInstanceReadOperationsCountWrappersList.size() - 1);
                String puInstanceId = lastSpaceInstanceReadOperationsCountWrapper.getPuInstanceId();
                if (instancesAvgUtilization.containsKey(puInstanceId)) {
                    String partitionId = lastSpaceInstanceReadOperationsCountWrapper.getPartitionId();
                    retVal.put(partitionId, instancesAvgUtilization.get(puInstanceId));
                }
            }
        }
        return retVal;
    }

    /**
     * Copies the RAM value of each given instance id. An id missing from the source map is stored
     * with a null value, not skipped.
     */
    private Map<String, Number> getInstanceRamUtilizationForPrimaryInstancesOnly(
            Map<String, Number> instancesAvgUtilization, Set<String> primarySpaceInstancesIds) {
        Map<String, Number> retValue = new HashMap<>();

        for (String primarySpaceInstanceId : primarySpaceInstancesIds) {
            retValue.put(primarySpaceInstanceId, instancesAvgUtilization.get(primarySpaceInstanceId));
        }

        return retValue;
    }

    /**
     * Reports types that are new, or whose entry or notify-template counts changed. New types get
     * full metadata, REST properties and per-partition counts, with read counts left null. Changed
     * types get only the counts and per-partition data. Types that disappeared are not reported.
     * Null object types or metadata count as none.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypes(String spaceName, SpaceUtilization newSpaceUtilization, SpaceUtilization currentSpaceUtilization) {
        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();
        ExtendedSpaceTypesStatistics newSpaceTypesStatistics = newSpaceUtilization.getObjectTypes();
        if (newSpaceTypesStatistics == null) {
            return retMap;
        }
        Set<Map.Entry<String, ExtendedSpaceTypeStatistics>> newDataTypeEntries = newSpaceTypesStatistics.entrySet();
        for (Map.Entry<String, ExtendedSpaceTypeStatistics> entry : newDataTypeEntries) {
            String newTypeName = entry.getKey();
            ExtendedSpaceTypeStatistics newTypeStatistics = entry.getValue();
            // The cached statistics are looked up again for each type. A null current statistics
            // object makes every type count as new.
            ExtendedSpaceTypesStatistics currentSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            ExtendedSpaceTypeStatistics currentSpaceTypeStatistics = currentSpaceTypesStatistics != null ? currentSpaceTypesStatistics.get(newTypeName) : null;
            if (currentSpaceTypeStatistics == null) {
                ObjectTypeMetadata newObjectTypeMetadata = newSpaceUtilization.getObjectTypesMetadata() != null ?
                        newSpaceUtilization.getObjectTypesMetadata().get(newTypeName) : null;

                ExtendedSpaceTypesStatistics objectTypes = newSpaceUtilization.getObjectTypes();
                ExtendedSpaceTypeStatistics extendedSpaceTypeStatistics = objectTypes.get(newTypeName);

                // A new type costs one REST call for its properties. Types whose counts merely
                // changed cost none.
                ObjectTypesProperties spaceTypeProperties = RestApiProvider.getSpaceTypePropertiesFromRest(spaceName, newTypeName);
                String id = newObjectTypeMetadata != null ? newObjectTypeMetadata.getId() : null;
                String routing = newObjectTypeMetadata != null ? newObjectTypeMetadata.getRouting() : null;
                List<IndexAndTypes> indexes = newObjectTypeMetadata != null ? newObjectTypeMetadata.getIndexes() : null;
                retMap.put(newTypeName, new SpaceTypeStatistics(newTypeStatistics.getEntries(), newTypeStatistics.getNotifyTemplates(),
                        id, routing, indexes, spaceTypeProperties,
                        extendedSpaceTypeStatistics != null ? extendedSpaceTypeStatistics.getDataTypeCountsPerPartitions() : null, null));
                continue;
            }
            // A type is skipped only when its entry count and notify-template count both match the
            // cached ones. Other changes, such as per-partition counts, do not trigger an update
            // by themselves.
            if (newTypeStatistics.getEntries() == currentSpaceTypeStatistics.getEntries() &&
                    newTypeStatistics.getNotifyTemplates() == currentSpaceTypeStatistics.getNotifyTemplates()) {
                continue;
            }
            DataTypeCountPerPartitions dataTypeCountsPerPartitions =
                    newSpaceTypesStatistics.get(newTypeName) != null ?
                            newSpaceTypesStatistics.get(newTypeName).getDataTypeCountsPerPartitions() : null;
            retMap.put(newTypeName, new SpaceTypeStatistics(newTypeStatistics.getEntries(), newTypeStatistics.getNotifyTemplates(), dataTypeCountsPerPartitions));
        }
        return retMap;
    }

    /**
     * Returns, for each type in the new read counts, the whole per-type map whenever it differs
     * from the cached one, with a missing cached entry counting as different. For example, a type
     * going from {0=5} to {0=9} is reported with {0=9}. Types only in the cached map are not
     * reported, and a null new map gives an empty result.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypeReadCounts(
            Map<String, Map<Integer, Long>> newSpaceDataTypeReadCounts, Map<String, Map<Integer, Long>> currentSpaceDataTypeReadCounts) {
        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();
        if (newSpaceDataTypeReadCounts != null) {
            Set<Map.Entry<String, Map<Integer, Long>>> entries = newSpaceDataTypeReadCounts.entrySet();
            for (Map.Entry<String, Map<Integer, Long>> entry : entries) {
                String dataTypeName = entry.getKey();
                Map<Integer, Long> typeReadCounts = entry.getValue();
                if (!JSpaceUtilities.isObjectEquals(typeReadCounts, currentSpaceDataTypeReadCounts == null ? null :
                        currentSpaceDataTypeReadCounts.get(dataTypeName))) {
                    retMap.put(dataTypeName, new SpaceTypeStatistics(typeReadCounts));
                }
            }
        }
        return retMap;
    }

    /**
     * Returns the new map when it differs and null when it is equal, so callers can use null as
     * "no change". The new map must not be null, as it is the receiver of equals.
     */
    private Map<String, Long> compareAndReturnChangedDataTypes(Map<String, Long> newReadMetricsDeltas, Map<String, Long> currentReadMetricsDeltas) {
        return !newReadMetricsDeltas.equals(currentReadMetricsDeltas) ? newReadMetricsDeltas : null;
    }

    /**
     * Three-way sync of each cached service's instances against REST. Every known instance starts
     * as a removal candidate. Each instance REST returns is either new, or known and updated,
     * which strikes it from the candidates. Whatever remains is removed. The cached wrapper is
     * then updated, and the changes are broadcast to every session.
     */
    private void retrieveServiceInstancesAndSendEvents() {
        try {
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances = new HashMap<>();
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances = new HashMap<>();
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove = new HashMap<>();

            // All three maps get an entry for every cached service first, so the per-service
            // lookups below never return null.
            for (ExtendedProcessingUnitWrapper serviceWrapper : servicesMap.values()) { //fill all removed PU instances
                Map<String, ProcessingUnitInstanceUtilization> instancesForRemove = new HashMap<>();
                String serviceName = serviceWrapper.getProcessingUnit().getName();
                serviceInstancesForRemove.put(serviceName, instancesForRemove);
                newServiceInstances.put(serviceName, new HashMap<>());
                updatedServiceInstances.put(serviceName, new HashMap<>());
                for (ProcessingUnitInstanceUtilization puInstance : serviceWrapper.getInstancesCollection()) {
                    instancesForRemove.put(ExtendedProcessingUnitWrapper.createKey(puInstance), puInstance);
                }
            }

            Collection<ExtendedProcessingUnitWrapper> serviceWrappers = servicesMap.values();

            for (ExtendedProcessingUnitWrapper serviceWrapper : serviceWrappers) {
                String serviceName = serviceWrapper.getProcessingUnit().getName();
                try {
                    // One REST call per service per poll. A null answer leaves all the service's
                    // known instances in the removal set, so they are reported as removed.
                    List<ProcessingUnitInstanceUtilization> serviceInstancesUtilizationFromRest =
                            RestApiProvider.getServiceInstancesUtilizationFromRest(serviceName);
                    if (serviceInstancesUtilizationFromRest != null) {
                        for (ProcessingUnitInstanceUtilization instanceUtilization : serviceInstancesUtilizationFromRest) {
                            String serviceInstanceId = ExtendedProcessingUnitWrapper.createKey(instanceUtilization);
                            if (!serviceWrapper.containsServiceInstance(serviceInstanceId)) {
                                newServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            } else {
                                serviceInstancesForRemove.get(serviceName).remove(serviceInstanceId);
                                updatedServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                        }
                    }
                    updateServiceWrapperWithInstancesAndSendInstancesMessage(serviceWrapper, newServiceInstances, updatedServiceInstances, serviceInstancesForRemove);
                } catch (Throwable e) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Failed to retrieve service instances due " + e.toString(), e);
                    }
                }
            }
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Failed to retrieve service instances and to send event due " + e.toString(), e);
            }
        }
    }

    /**
     * Same new, known and removed classification as for services, keyed by
     * ExtendedSpaceWrapper.createKey. It only updates the cached space wrappers and sends nothing.
     */
    private void retrieveSpaceInstancesAndSendEvents() {
        try {
            Map<String, Map<String, SpaceInstance>> newSpaceInstances = new HashMap<>();
            Map<String, Map<String, SpaceInstance>> updatedSpaceInstances = new HashMap<>();
            Map<String, Map<String, SpaceInstance>> spaceInstancesForRemove = new HashMap<>();

            for (ExtendedSpaceWrapper spaceWrapper : spacesMap.values()) { //fill all removed space instances
                Map<String, SpaceInstance> instancesForRemove = new HashMap<>();
                String spaceName = spaceWrapper.getSpaceUtlization().getName();
                spaceInstancesForRemove.put(spaceName, instancesForRemove);
                newSpaceInstances.put(spaceName, new HashMap<>());
                updatedSpaceInstances.put(spaceName, new HashMap<>());
                for (SpaceInstance spaceInstance : spaceWrapper.getInstancesCollection()) {
                    instancesForRemove.put(ExtendedSpaceWrapper.createKey(spaceInstance), spaceInstance);
                }
            }

            Collection<ExtendedSpaceWrapper> spaceWrappers = spacesMap.values();

            for (ExtendedSpaceWrapper spaceWrapper : spaceWrappers) {
                String spaceName = spaceWrapper.getSpaceUtlization().getName();
                try {
                    List<SpaceInstance> spaceInstancesFromRest =
                            RestApiProvider.getSpaceInstancesUtilizationFromRest(spaceName);
                    // As with services, a null REST answer leaves every known instance of the
                    // space marked for removal.
                    if (spaceInstancesFromRest != null) {
                        for (SpaceInstance spaceInstance : spaceInstancesFromRest) {
                            String spaceInstanceId = ExtendedSpaceWrapper.createKey(spaceInstance);
                            if (!spaceWrapper.containsSpaceInstance(spaceInstanceId)) {
                                newSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
                            } else {
                                spaceInstancesForRemove.get(spaceName).remove(spaceInstanceId);
                                updatedSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
                            }
                        }
                    }
                    updateSpaceWrapperWithInstances(spaceWrapper, newSpaceInstances, updatedSpaceInstances, spaceInstancesForRemove);
                } catch (Throwable e) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Failed to retrieve space instances due to " + e.toString(), e);
                    }
                }
            }
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Failed to retrieve service instances and to send event due to " + e.toString(), e);
            }
        }
    }

    /**
     * The wrapper is updated before the messages go out. Removals are sent first, then additions,
     * then updates, and each category with nothing in it sends nothing.
     */
    private void updateServiceWrapperWithInstancesAndSendInstancesMessage(ExtendedProcessingUnitWrapper serviceWrapper,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances,
                                                                          Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove) {
        String serviceName = serviceWrapper.getProcessingUnit().getName();
        ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType = serviceWrapper.getProcessingUnit().getProcessingUnitType();
        Map<String, ProcessingUnitInstanceUtilization> totalNewServiceInstances = newServiceInstances.get(serviceName);
        // The removal map's key set holds the instance keys that removeInstances uses. Its values
        // are the instance records that go into the removal message.
        Collection<String> totalRemovedServiceInstancesId = serviceInstancesForRemove.get(serviceName) != null ?
                serviceInstancesForRemove.get(serviceName).keySet() : Collections.EMPTY_LIST;
        Collection<ProcessingUnitInstanceUtilization> totalRemovedServiceInstances = serviceInstancesForRemove.get(serviceName) != null ?
                serviceInstancesForRemove.get(serviceName).values() : Collections.EMPTY_LIST;
        Map<String, ProcessingUnitInstanceUtilization> totalUpdatedServiceInstances = updatedServiceInstances.get(serviceName);
        serviceWrapper.addInstances(totalNewServiceInstances);
        serviceWrapper.removeInstances(totalRemovedServiceInstancesId);
        serviceWrapper.updateInstances(totalUpdatedServiceInstances);
        sendServiceInstancesMessage(WebSocketEventTypes.SERVICE_INSTANCES_REMOVED, serviceName, serviceType, totalRemovedServiceInstances);
        sendServiceInstancesMessage(WebSocketEventTypes.SERVICE_INSTANCES_ADDED, serviceName, serviceType, totalNewServiceInstances.values());
        sendServiceInstancesMessage(WebSocketEventTypes.SERVICE_INSTANCES_UPDATED, serviceName, serviceType, totalUpdatedServiceInstances.values());
    }

    private void updateSpaceWrapperWithInstances(ExtendedSpaceWrapper spaceWrapper,
                                                 Map<String, Map<String, SpaceInstance>> newSpaceInstances,
                                                 Map<String, Map<String, SpaceInstance>> updatedSpaceInstances,
                                                 Map<String, Map<String, SpaceInstance>> spaceInstancesForRemove) {
        String spaceName = spaceWrapper.getSpaceUtlization().getName();
        Map<String, SpaceInstance> totalNewSpaceInstances = newSpaceInstances.get(spaceName);
        Collection<String> totalRemovedSpaceInstancesId = spaceInstancesForRemove.get(spaceName) != null ?
                spaceInstancesForRemove.get(spaceName).keySet() : Collections.emptyList();
        Map<String, SpaceInstance> totalUpdatedSpaceInstances = updatedSpaceInstances.get(spaceName);
        spaceWrapper.addInstances(totalNewSpaceInstances);
        spaceWrapper.removeInstances(totalRemovedSpaceInstancesId);
        spaceWrapper.updateInstances(totalUpdatedSpaceInstances);
    }

    /**
     * Broadcasts one instance message to every registered session, calling the per-session
     * overload, which builds the message again for each one.
     */
    private void sendServiceInstancesMessage(String messageId, String serviceName, ExtendedProcessingUnit.ProcessingUnitTypeEnum serviceType, Collection<ProcessingUnitInstanceUtilization> instances) {
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();

        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            GSAtmosphereClient session = wrapper.getSession();
            sendServiceInstancesMessage(messageId, serviceName, serviceType, instances, session);
        }
    }

    /**
     * Counts instances whose value is at or above the limit. With a limit of 0.8, values 0.5, 0.8
     * and 0.95 count 2. A null wrapper counts 0. Each value must be a Double, or the cast throws.
     */
    private int getUtilizationSeverityCounts(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper, double limitFraction, boolean log) {
        int resultCount = 0;
        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesCpuUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Set<Map.Entry<String, Number>> entries = instancesCpuUsagePerc.entrySet();
            for (Map.Entry<String, Number> entry : entries) {
                String instanceId = entry.getKey();
                Double usedPerc = (Double) entry.getValue();
                if (_logger.isTraceEnabled()) {
                    _logger.trace("before checking for " + limitFraction * 100 + "% , puName:" +
                            serviceUtilizationAlertsWrapper.getPuName() + ", instance:" + instanceId + ", usedPerc:" + usedPerc);
                }
                if (usedPerc >= limitFraction) {
                    resultCount++;
                }
            }
        }
        return resultCount;
    }

    /**
     * Every 5 seconds it sends new points for all-services throughput, per-service throughput,
     * per-service CPU/RAM, per-service MemoryXtend usage and host utilization, then all-services
     * CPU/RAM. All steps share one try, so a failure skips every later step until the next run.
     */
    private void retrieveNewMetricsAndSendEventPeriodically() {
        Runnable metricsFetchTask = () -> {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Task invoked");
            }
            try {
                retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(getMinSpaceOperationsTpTimestamp());
                retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService();
                retrieveNewAllServicesMetricsPerService();
                retrieveNewAllServicesBlobStoreOffHeapMetricsPerService();
                retrieveNewAllServicesHostUtilizationInfoPerService();

                // The query starts at the lowest watermark among the sessions. Afterwards only the
                // sessions that are behind the returned timestamp are moved forward, so a session
                // never moves back.
                Long minAllServicesCpuAndRamTimestamp = retrieveNewAllServicesMetrics(getMinAllServicesCpuAndRamTimestamp());
                if (minAllServicesCpuAndRamTimestamp != null) {
                    Collection<WebSocketSessionWrapper> values = sessions.values();
                    for (WebSocketSessionWrapper webSocketSessionWrapper : values) {
                        // For example, with a returned value of 11000 and sessions at 6000 and
                        // 12000, only the first moves to 11000.
                        if (minAllServicesCpuAndRamTimestamp > webSocketSessionWrapper.getLatestRetrievedMetricTimestamp()) {
                            if (_logger.isTraceEnabled()) {
                                _logger.trace("set new timestamp:" + new Date(minAllServicesCpuAndRamTimestamp) + " to session:"
                                        + webSocketSessionWrapper.getSession().uuid());
                            }
                            webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(minAllServicesCpuAndRamTimestamp);
                            webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(minAllServicesCpuAndRamTimestamp);
                        }
                    }
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Failed to retrieve new metrics and to send event due " + t.toString(), t);
                }
            }
        };

        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        pollers.add(scheduledExecutorService);
        scheduledExecutorService.scheduleAtFixedRate(metricsFetchTask, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Reads all-services CPU, summed RAM bytes and per-instance RAM bytes and percent since the
     * given time, and sends each session the complete points newer than its watermark. It does not
     * move the watermarks itself. It returns the smaller of the last CPU and last RAM timestamps
     * for the caller to apply. A null start means there are no sessions and nothing happens.
     */
    private Long retrieveNewAllServicesMetrics(Long fromTimestamp) {
        if (fromTimestamp == null) {
            return null;
        }

        Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamSumBytesMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamBytesMetricsFromHsqlDb(connection, fromTimestamp);
        Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamPercentageMetricsFromHsqlDb(connection, fromTimestamp);
        if (_logger.isDebugEnabled()) {
            _logger.debug("--current statistics-- from " + new Date(fromTimestamp));
        }
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb, latestRamPercentMetricsFromHsqlDb);
        Set<Long> timestampKeys;
        // Walks the timestamps of whichever map has more points, so a timestamp found only in the
        // smaller map is never sent. Ties go to the RAM map.
        if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
            timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
        }

        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
        if (_logger.isDebugEnabled()) {
            _logger.debug("sessions count=" + sessions.size());
            _logger.debug("Cpu metrics count=" + latestCpuMetricsFromHsqlDb.size());
            _logger.debug("Used Ram metrics count=" + latestUsedRamInBytesMetricsFromHsqlDb.size());
        }

        Long minMetricsTimestamp = getLastMetricMinTimestamp(latestCpuMetricsFromHsqlDb, latestUsedRamInBytesMetricsFromHsqlDb);

        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Within for, session id="
                        + wrapper.getSession().uuid() + ", latestTimestamp:" + new Date(wrapper.getLatestRetrievedMetricTimestamp()));
            }
            long latestRetrievedMetricTimestamp = wrapper.getLatestRetrievedMetricTimestamp();
            GSAtmosphereClient session = wrapper.getSession();
            if (!timestampKeys.isEmpty()) {
                for (Long metricTimestamp : timestampKeys) {
                    // For example, with a watermark of 1000 and keys 1000, 6000 and 11000, only
                    // 6000 and 11000 are sent, and only if their CPU, RAM bytes and RAM percent
                    // are all present.
                    boolean sendMessage = metricTimestamp > latestRetrievedMetricTimestamp;
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("METRIC, Is latest greater than received:" + sendMessage + ", timestamp="
                                + new Date(metricTimestamp) + ", latestRetrievedMetricTimestamp=" + new Date(latestRetrievedMetricTimestamp));
                    }

                    Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                    Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                    Double ramUsagePercent = null;
                    if (ramUtilization.get(metricTimestamp) != null) {
                        ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                    }

                    if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null) {
                        ServicesStatisticsUsageMessage servicesStatisticsUsageMessage = new ServicesStatisticsUsageMessage(metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
                        if (sendMessage) {
                            try {
                                sendMessage(new Message(WebSocketEventTypes.SERVICES_STATISTICS, servicesStatisticsUsageMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isErrorEnabled()) {
                                    _logger.error("Exception thrown while sending all services metrics message due to " + e.toString(), e);
                                }
                            }

                        }
                    }
                }
            }
        }
        return minMetricsTimestamp;
    }

    /**
     * Each service gets its own query, starting from the lowest per-service CPU/RAM watermark
     * among the sessions.
     */
    private void retrieveNewAllServicesMetricsPerService() {
        if (servicesMap == null) {
            return;
        }
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            Long fromTimestamp = getCpuAndRamTimestampsPerService(serviceName);
            retrieveNewMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
        }
    }

    /**
     * Only STATEFUL services labelled MEMORYXTEND have off-heap blob-store metrics, so the other
     * services are skipped.
     */
    private void retrieveNewAllServicesBlobStoreOffHeapMetricsPerService() {
        if (servicesMap == null) {
            return;
        }
        Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
            ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
            if (processingUnit.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL &&
                    processingUnit.getProcessingUnitLabel() == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND) {
                String serviceName = processingUnit.getName();
                Long fromTimestamp = getBlobstoreOffheapTimestampsPerService(serviceName);
                retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
            }
        }
    }

    private Map<String, Map<String, Map<Integer, Long>>> retrieveAllSpacesDataTypeReadCountMetrics() {
        // Rows from the last 7000 ms (5000 + 2000) before now. The query is run by both the
        // initial spaces load and every run of the spaces poller.
        long fromTime = System.currentTimeMillis() - 5000L - 2000L;
        return HsqlDbDataHandler.getDataTypeReadCountFromHsqlDbPerService(connection, fromTime);
    }

    /**
     * One message per cached service that REST answered for. Services whose call failed or
     * returned null are left out.
     */
    private void retrieveExistingServicesHostUtilizationInfoPerService(GSAtmosphereClient session) {
        Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = retrieveHostUtilizationInfoPerService();
        Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
        for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
            try {
                sendMessage(new Message(WebSocketEventTypes.SERVICE_HOSTS_UTILIZATION, serviceHostUtilizationEvent), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending existing hosts utilization message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Sends the full host utilization of every service to every session on each run, with no
     * change detection. REST is called once per service, not once per session.
     */
    private void retrieveNewAllServicesHostUtilizationInfoPerService() {
        Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = retrieveHostUtilizationInfoPerService();
        Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
                try {
                    sendMessage(new Message(WebSocketEventTypes.SERVICE_HOSTS_UTILIZATION, serviceHostUtilizationEvent), wrapper.getSession());
                } catch (Throwable t) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Exception thrown while sending new all services hosts utilization message due to " + t.toString(), t);
                    }
                }
            }
        }
    }

    /**
     * Unlike the all-services stream, this sets each session's per-service watermark itself, to
     * the last timestamp that passed its filter. A null watermark means every point passes. A
     * point is sent only if CPU, RAM bytes, RAM percent and the derived heap total are all
     * present.
     */
    private void retrieveNewMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamSumBytesMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamBytesMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getRamPercentageMetricsFromHsqlDbByService(connection, fromTimestamp, serviceName);
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb, latestRamPercentMetricsFromHsqlDb);
        Set<Long> timestampKeys;
        if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
            timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
        }

        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            GSAtmosphereClient session = wrapper.getSession();
            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    boolean sendMessage = latestRetrievedMetricTimestamp == null || metricTimestamp > latestRetrievedMetricTimestamp;
                    if (sendMessage) {
                        // The watermark moves to a timestamp that passed the filter even when the
                        // point is incomplete and not sent, so that point is never retried.
                        lastTimestamp = metricTimestamp;
                        Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                        Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                        Double ramUsagePercent = null;
                        Long memoryHeapMax = null;
                        if (ramUtilization.get(metricTimestamp) != null) {
                            ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                            memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                        }

                        if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null && memoryHeapMax != null) {
                            ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName, metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes, memoryHeapMax);

                            try {
                                sendMessage(new Message(WebSocketEventTypes.SERVICE_STATISTICS, servicesStatisticsUsageMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isErrorEnabled()) {
                                    _logger.error("Exception thrown while sending service [" + serviceName + "] statistics message due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                if (lastTimestamp != null) {
                    wrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Same per-session filter and watermark handling as the per-service CPU/RAM stream, for
     * off-heap used percent and summed used bytes. A point is sent only when both values are
     * present.
     */
    private void retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestBlobStoreOffheapUsedPercentFromHsqlDb =
                HsqlDbDataHandler.getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestBlobStoreOffheapUsedBytesFromHsqlDb =
                HsqlDbDataHandler.getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(connection, fromTimestamp, serviceName);

        Set<Long> timestampKeys;
        if (latestBlobStoreOffheapUsedPercentFromHsqlDb.size() > latestBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = latestBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = latestBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }

        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
            GSAtmosphereClient session = wrapper.getSession();
            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    boolean sendMessage = latestRetrievedMetricTimestamp == null || metricTimestamp > latestRetrievedMetricTimestamp;
                    if (sendMessage) {
                        lastTimestamp = metricTimestamp;
                        Double percent = (Double) latestBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                        Long bytes = (Long) latestBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);
                        if (percent != null && bytes != null) {
                            MemoryXtendStatisticsMessage memoryXtendStatisticsMessage = new MemoryXtendStatisticsMessage(serviceName, metricTimestamp, percent, bytes);
                            try {
                                sendMessage(new Message(WebSocketEventTypes.SERVICE_MEMORY_XTEND_STATISTICS, memoryXtendStatisticsMessage), session);
                            } catch (Throwable e) {
                                if (_logger.isErrorEnabled()) {
                                    _logger.error("Exception thrown while sending memory Xtend message for service [" + serviceName + "] due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                if (lastTimestamp != null) {
                    wrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    private void retrieveNewDataTypeReadCountMetricsPerServiceAndSendMessage(String serviceName) {
        for (WebSocketSessionWrapper wrapper : sessions.values()) {
            GSAtmosphereClient session = wrapper.getSession();
        }
    }

    /**
     * Unlike the history replay, which covers only STATEFUL services, this polls throughput for
     * every cached service.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService() {
        if (servicesMap == null) {
            return;
        }
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            Long fromTimestamp = getMinSpaceOperationsTpTimestampPerService(serviceName);
            retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(fromTimestamp, serviceName);
        }
    }

    /**
     * Sends each session the aggregate throughput points newer than its watermark, then sets every
     * session's watermark to the newest point's timestamp. This keeps the next run from resending
     * them.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(Long fromTimestamp) {
        if (fromTimestamp == null) {
            return;
        }

        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(connection, fromTimestamp);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(connection, fromTimestamp);

        if (_logger.isDebugEnabled()) {
            _logger.debug("latestSpaceWriteThroughputFromHsqlDb count="
                    + latestSpaceWriteThroughputFromHsqlDb.size() + ", current statistics-- from "
                    + new Date(fromTimestamp) + ", sessions count=" + sessions.size());
        }

        Long latestSpaceOperationsTpTimestamp = sendSpaceOperationThroughputMessages(WebSocketEventTypes.SPACE_OPERATIONS_THROUGHPUT,
                null, latestSpaceWriteThroughputFromHsqlDb, latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb, latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb, latestSpaceExecuteThroughputFromHsqlDb);

        if (latestSpaceOperationsTpTimestamp != null) {
            for (WebSocketSessionWrapper wrapper : sessions.values()) {
                wrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationsTpTimestamp);
            }
        }
    }

    /**
     * Same as the aggregate method but per service, using and setting each session's per-service
     * throughput watermark.
     */
    private void retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(connection, fromTimestamp, serviceName);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb =
                HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(connection, fromTimestamp, serviceName);

        if (_logger.isDebugEnabled()) {
            _logger.debug("latestSpaceWriteThroughputFromHsqlDb count="
                    + latestSpaceWriteThroughputFromHsqlDb.size() + ", current statistics-- from "
                    + new Date(fromTimestamp) + ", sessions count=" + sessions.size() + ", serviceName=" + serviceName);
        }

        Long lastTimestamp = sendSpaceOperationThroughputMessages(WebSocketEventTypes.SERVICE_SPACE_OPERATIONS_THROUGHPUT,
                serviceName, latestSpaceWriteThroughputFromHsqlDb, latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb, latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb, latestSpaceExecuteThroughputFromHsqlDb);

        if (lastTimestamp != null) {
            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                webSocketWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
            }
        }
    }

    /**
     * Builds the message list once and shares it across sessions. Each session gets the messages
     * newer than its watermark, read per service when serviceName is set. A null watermark lets
     * everything through. The result is the timestamp of the last message in list order, or null
     * for an empty list.
     */
    private Long sendSpaceOperationThroughputMessages(String messageId, String serviceName,
                                                      Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb,
                                                      Map<Long, Number> latestSpaceReadThroughputFromHsqlDb,
                                                      Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb,
                                                      Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb,
                                                      Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb,
                                                      Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb) {
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();

        List<SpaceStatisticsThroughputOperationsMessage> spaceOperationsThroughputMessages =
                createSpaceOperationsThroughputMessages(serviceName, latestSpaceWriteThroughputFromHsqlDb,
                        latestSpaceReadThroughputFromHsqlDb, latestSpaceReadMultipleThroughputFromHsqlDb,
                        latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
                        latestSpaceExecuteThroughputFromHsqlDb);

        for (WebSocketSessionWrapper wrapper : sessionWrappers) {
            Long latestSpaceOperationTpTimestamp = serviceName != null ?
                    wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName) :
                    wrapper.getLatestSpaceOperationTpTimestamp();

            if (_logger.isTraceEnabled()) {
                _logger.trace("Within for, session id="
                        + wrapper.getSession().uuid() + ", latestTimestamp:"
                        + (latestSpaceOperationTpTimestamp == null ? "[NULL]" : new Date(latestSpaceOperationTpTimestamp)));
            }
            GSAtmosphereClient session = wrapper.getSession();

            for (SpaceStatisticsThroughputOperationsMessage message : spaceOperationsThroughputMessages) {
                boolean sendMessage = latestSpaceOperationTpTimestamp == null || message.getTimestamp() > latestSpaceOperationTpTimestamp;

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Is send message [" + sendMessage + "] to session [" + session.uuid() + "] , message time [" +
                            new Date(message.getTimestamp()) + "] , latestRetrievedMetricTimestamp [" +
                            (latestSpaceOperationTpTimestamp == null ? "[NULL]" : new Date(latestSpaceOperationTpTimestamp)) +
                            "], message=" + message);
                }

                if (sendMessage) {
                    try {
                        sendMessage(new Message(messageId, message), session);
                    } catch (Throwable e) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error("Exception thrown while sending space operations throughput message due to " + e.toString(), e);
                        }
                    }
                }
            }
        }
        return !spaceOperationsThroughputMessages.isEmpty() ?
                spaceOperationsThroughputMessages.get(spaceOperationsThroughputMessages.size() - 1).getTimestamp() : null;
    }

    /**
     * For each timestamp and each instance key present in both maps, estimates the available bytes
     * as used bytes divided by used fraction, then divides total used by total available. For
     * example, 200 bytes at 0.5 gives 400, and 300 bytes at 0.25 gives 1200, so 500 / 1600 =
     * 0.3125. The summed available bytes are stored alongside as the heap maximum.
     */
    private Map<Long, RamMemoryUtilization> calculateServicesUsedRamPercentage(Map<Long, Map<String, Number>> ramBytesMetricsFromHsqlDb,
                                                                               Map<Long, Map<String, Number>> ramPercentMetricsFromHsqlDb) {
        Map<Long, RamMemoryUtilization> retValue = new HashMap<>();
        Set<Long> keys = ramBytesMetricsFromHsqlDb.keySet();
        if (_logger.isTraceEnabled()) {
            _logger.trace("ramBytesMetricsFromHsqlDb=" +
                    Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
                    ", ramPercentMetricsFromHsqlDb=" +
                    Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
        }

        for (Long timestamp : keys) {
            Map<String, Number> bytesInternalMap = ramBytesMetricsFromHsqlDb.get(timestamp);
            Map<String, Number> percentInternalMap = ramPercentMetricsFromHsqlDb.get(timestamp);
            if (percentInternalMap != null && bytesInternalMap != null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Timestamp=" + timestamp + ", date=" + new Date(timestamp) + ", bytesInternalMap.size=" + bytesInternalMap.size());
                }
                Set<String> internalHostPidKeys = bytesInternalMap.keySet();
                long allServicesTotalRamAvailable = 0;
                long allServicesTotalUsedRam = 0;
                for (String hostPidKey : internalHostPidKeys) {
                    Long usedBytes = (Long) bytesInternalMap.get(hostPidKey);
                    Double usedPerc = (Double) percentInternalMap.get(hostPidKey);
                    if (usedBytes != null && usedPerc != null) {
                        double ramAvailable = usedBytes / usedPerc;
                        // The compound assignment narrows the double to the long total, dropping
                        // each instance's fractional bytes.
                        allServicesTotalRamAvailable += ramAvailable;
                        allServicesTotalUsedRam += usedBytes;
                        if (_logger.isTraceEnabled()) {
                            _logger.trace("hostPidKey=" + hostPidKey + "usedBytes:" + usedBytes + ", usedPerc=" + usedPerc + ", ramAvailable=" + ramAvailable);
                        }
                    }
                }
                // If no instance key had both values, this is 0.0 / 0 and the stored ratio is NaN.
                double allServicesTotalUsedRamPercent = ((double) allServicesTotalUsedRam) / allServicesTotalRamAvailable;

                if (_logger.isDebugEnabled()) {
                    _logger.debug("allServicesTotalUsedRamPercent:" + allServicesTotalUsedRamPercent + ", timestamp=" + timestamp + ", date=" + new Date(timestamp));
                }
                retValue.put(timestamp, new RamMemoryUtilization(allServicesTotalUsedRamPercent, allServicesTotalRamAvailable));

            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(" calculateServicesUsedRamPercentage, metric was not found for date=" + new Date(timestamp) +
                            "ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
                            ", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
                }
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Before return ram usage in percent map=" + retValue);
        }
        return retValue;
    }

    /**
     * Pairs a timestamp's used-RAM ratio with its summed available bytes. The per-service streams
     * send the second field as the heap maximum.
     */
    private class RamMemoryUtilization {
        final Double usedRamPerc;
        final Long memoryHeapMax;

        RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax) {
            this.usedRamPerc = usedRamPerc;
            this.memoryHeapMax = memoryHeapMax;
        }
    }

    /**
     * Takes the last key of each map in its iteration order and returns the smaller one, or
     * whichever exists, or null when both maps are empty. For CPU ending at 11000 and RAM at 10000
     * it returns 10000, so the next query does not skip RAM points between the two.
     */
    private Long getLastMetricMinTimestamp(Map<Long, Number> latestCpuMetricsFromHsqlDb, Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb) {
        Long cpuLast = null;
        if (!latestCpuMetricsFromHsqlDb.isEmpty()) {
            cpuLast = new ArrayList<>(latestCpuMetricsFromHsqlDb.keySet()).get(latestCpuMetricsFromHsqlDb.size() - 1);
        }
        Long ramLast = null;
        if (!latestUsedRamInBytesMetricsFromHsqlDb.isEmpty()) {
            ramLast = new ArrayList<>(latestUsedRamInBytesMetricsFromHsqlDb.keySet()).get(latestUsedRamInBytesMetricsFromHsqlDb.size() - 1);
        }
        if (cpuLast == null && ramLast == null) {
            return null;
        } else {
            if (cpuLast == null) {
                return ramLast;
            }
        }
        if (ramLast == null) {
            return cpuLast;
        }
        return Math.min(cpuLast, ramLast);
    }

    /**
     * Returns null when no session is registered, which makes the caller skip the DB query. If no
     * session has a watermark yet, it returns the default history start. Otherwise it returns the
     * lowest watermark, so the session furthest behind still gets its points, and the sessions
     * further ahead filter out what they already have.
     */
    private static Long getMinSpaceOperationsTpTimestamp() {
        if (sessions.isEmpty()) {
            return null;
        }
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestSpaceOperationTpTimestamp();
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    /**
     * Same rule as getMinSpaceOperationsTpTimestamp, applied to the all-services CPU/RAM
     * watermark.
     */
    private static Long getMinAllServicesCpuAndRamTimestamp() {
        if (sessions.isEmpty()) {
            return null;
        }
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestAllServicesCpuAndRamTimestamp();
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    /**
     * Same rule as getMinSpaceOperationsTpTimestamp, applied to one service's throughput
     * watermark.
     */
    private static Long getMinSpaceOperationsTpTimestampPerService(String serviceName) {
        if (sessions.isEmpty()) {
            return null;
        }
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName);
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    /**
     * Same rule as getMinSpaceOperationsTpTimestamp, applied to one service's off-heap blob-store
     * watermark.
     */
    private static Long getBlobstoreOffheapTimestampsPerService(String serviceName) {
        if (sessions.isEmpty()) {
            return null;
        }
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    /**
     * Same rule as getMinSpaceOperationsTpTimestamp, applied to one service's CPU/RAM watermark.
     */
    private static Long getCpuAndRamTimestampsPerService(String serviceName) {
        if (sessions.isEmpty()) {
            return null;
        }
        Collection<WebSocketSessionWrapper> values = sessions.values();
        List<Long> timestamps = new LinkedList<>();
        for (WebSocketSessionWrapper wrapper : values) {
            Long timestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
    }

    private static long getDefaultFromTimestamp() {
        // The start of the history window: now minus HsqlDbDataHandler's HISTORY_TIME_FRAME. It is
        // used for the replays and whenever no session has a watermark yet.
        return System.currentTimeMillis() - HsqlDbDataHandler.HISTORY_TIME_FRAME;
    }

    /**
     * Sends the aggregate throughput history as one message, even when the list is empty, and
     * returns the newest timestamp for this session's watermark. Any failure is logged and returns
     * null.
     */
    private Long retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(GSAtmosphereClient session) {
        try {
            long fromTime = getDefaultFromTimestamp();
            Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(connection, fromTime);
            Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(connection, fromTime);

            List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList =
                    createSpaceOperationsThroughputMessages(null, latestSpaceWriteThroughputFromHsqlDb,
                            latestSpaceReadThroughputFromHsqlDb, latestSpaceReadMultipleThroughputFromHsqlDb,
                            latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
                            latestSpaceExecuteThroughputFromHsqlDb);


            sendMessage(new Message(WebSocketEventTypes.SPACE_OPERATIONS_THROUGHPUT_HISTORY,
                    new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)),
                    session);

            return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
                    existingSpaceStatisticsThroughputOperationsMessageList.get(existingSpaceStatisticsThroughputOperationsMessageList.size() - 1)
                            .getTimestamp() : null;
        } catch (Throwable t) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending all services space operations throughput message due to " + t.toString(), t);
            }
        }
        return null;
    }

    /**
     * Replays per-service throughput history for STATEFUL services only. Each service's newest
     * timestamp is then written to every registered session's per-service watermark, not only to
     * this session's.
     */
    private void retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(GSAtmosphereClient session) {
        if (servicesMap == null) {
            return;
        }
        Set<Map.Entry<String, ExtendedProcessingUnitWrapper>> entries = servicesMap.entrySet();
        for (Map.Entry<String, ExtendedProcessingUnitWrapper> serviceEntry : entries) {
            try {
                ExtendedProcessingUnit service = serviceEntry.getValue().getProcessingUnit();
                if (service.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL) {
                    String serviceName = serviceEntry.getKey();
                    Long lastTimestamp = retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(session, serviceName);
                    if (lastTimestamp != null) {
                        for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                            webSocketWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
                        }
                    }
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space operations throughput and latency message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Has no try block of its own. An exception from the DB or the send reaches the caller's
     * per-service catch, which skips only that service.
     */
    private Long retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(GSAtmosphereClient session, String serviceName) {
        long fromTime = getDefaultFromTimestamp();
        Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(connection, fromTime, serviceName);
        Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(connection, fromTime, serviceName);

        List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList =
                createSpaceOperationsThroughputMessages(serviceName, latestSpaceWriteThroughputFromHsqlDb,
                        latestSpaceReadThroughputFromHsqlDb, latestSpaceReadMultipleThroughputFromHsqlDb,
                        latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
                        latestSpaceExecuteThroughputFromHsqlDb);

        sendMessage(new Message(WebSocketEventTypes.SERVICE_SPACE_OPERATIONS_THROUGHPUT_HISTORY,
                        new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)),
                session);
        return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
                existingSpaceStatisticsThroughputOperationsMessageList.get(existingSpaceStatisticsThroughputOperationsMessageList.size() - 1)
                        .getTimestamp() : null;
    }

    /**
     * The write map's timestamps drive the list, and its iteration order sets the message order.
     * Other operations missing at a timestamp count as 0, and reads and takes are each summed with
     * their multiple variants. For example, write 10, read 5 and read-multiple 2, with no take
     * data, give read 7 and take 0. A timestamp with no write entry is dropped.
     */
    private List<SpaceStatisticsThroughputOperationsMessage> createSpaceOperationsThroughputMessages(String serviceName,
                                                                                                     Map<Long, Number> spaceWriteThroughputFromHsqlDb,
                                                                                                     Map<Long, Number> spaceReadThroughputFromHsqlDb,
                                                                                                     Map<Long, Number> spaceReadMultipleThroughputFromHsqlDb,
                                                                                                     Map<Long, Number> spaceTakeThroughputFromHsqlDb,
                                                                                                     Map<Long, Number> spaceTakeMultipleThroughputFromHsqlDb,
                                                                                                     Map<Long, Number> spaceExecuteThroughputFromHsqlDb) {
        Set<Long> timestampKeys = spaceWriteThroughputFromHsqlDb.keySet();
        List<SpaceStatisticsThroughputOperationsMessage> spaceStatisticsThroughputOperationsMessageList = new ArrayList<>();
        for (Long metricTimestamp : timestampKeys) {
            Double writeThroughputObj = (Double) spaceWriteThroughputFromHsqlDb.get(metricTimestamp);
            Double readThroughputObj = (Double) spaceReadThroughputFromHsqlDb.get(metricTimestamp);
            Double readMultipleThroughputObj = (Double) spaceReadMultipleThroughputFromHsqlDb.get(metricTimestamp);
            Double takeThroughputObj = (Double) spaceTakeThroughputFromHsqlDb.get(metricTimestamp);
            Double takeMultipleThroughputObj = (Double) spaceTakeMultipleThroughputFromHsqlDb.get(metricTimestamp);
            Double executeThroughputObj = (Double) spaceExecuteThroughputFromHsqlDb.get(metricTimestamp);

            double writeThroughput = writeThroughputObj != null ? writeThroughputObj : 0;
            double readThroughput = readThroughputObj != null ? readThroughputObj : 0;
            double readMultipleThroughput = readMultipleThroughputObj != null ? readMultipleThroughputObj : 0;
            double takeThroughput = takeThroughputObj != null ? takeThroughputObj : 0;
            double takeMultipleThroughput = takeMultipleThroughputObj != null ? takeMultipleThroughputObj : 0;
            double executeThroughput = executeThroughputObj != null ? executeThroughputObj : 0;

            double readThroughputTotal = readThroughput + readMultipleThroughput;
            double takeThroughputTotal = takeThroughput + takeMultipleThroughput;

            // A service name selects the per-service message subclass, so the same list builder
            // serves both the aggregate and the per-service streams.
            SpaceStatisticsThroughputOperationsMessage spaceStatisticsThroughputOperationsMessage = serviceName == null ?
                    new SpaceStatisticsThroughputOperationsMessage(metricTimestamp, writeThroughput, readThroughputTotal, takeThroughputTotal, executeThroughput) :
                    new ServiceSpaceStatisticsThroughputOperationsMessage(serviceName, metricTimestamp, writeThroughput, readThroughputTotal, takeThroughputTotal, executeThroughput);
            spaceStatisticsThroughputOperationsMessageList.add(spaceStatisticsThroughputOperationsMessage);
        }
        return spaceStatisticsThroughputOperationsMessageList;
    }

    /**
     * Sends the all-services CPU/RAM history when either source has points, even if no point is
     * complete and the list is empty. It returns the smaller of the two last timestamps, which
     * seeds both of this session's CPU/RAM watermarks.
     */
    private Long retrieveExistingAllServicesMetricsAndSendEvent(GSAtmosphereClient session) {
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesCpuMetricsFromHsqlDb(connection);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamSumBytesMetricsFromHsqlDb(connection);
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamBytesMetricsFromHsqlDb(connection);
        Map<Long, Map<String, Number>> existingRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamPercentageMetricsFromHsqlDb(connection);
        if (_logger.isDebugEnabled()) {
            _logger.debug("--existing statistics--");
        }
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(existingRamBytesMetricsFromHsqlDb, existingRamPercentMetricsFromHsqlDb);
        if (_logger.isDebugEnabled()) {
            _logger.debug("-------------------");
        }
        Set<Long> timestampKeys;
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }
        Long latestTimestamp = null;
        if (!timestampKeys.isEmpty()) {
            latestTimestamp = getLastMetricMinTimestamp(existingCpuMetricsFromHsqlDb, existingRamSumBytesMetricsFromHsqlDb);
            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = ramUtilization.get(metricTimestamp) != null ? ramUtilization.get(metricTimestamp).usedRamPerc : null;

                if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null) {
                    ServicesStatisticsUsageMessage servicesStatisticsUsageMessage = new ServicesStatisticsUsageMessage(metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("> servicesStatisticsUsageMessage=" + servicesStatisticsUsageMessage);
                    }
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }

            ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage = new ServicesStatisticsUsageHistoryMessage(existingServicesStatisticsList);
            sendMessage(new Message(WebSocketEventTypes.SERVICES_STATISTICS_HISTORY, servicesStatisticsUsageHistoryMessage), session);
        }
        return latestTimestamp;
    }

    /**
     * Replays per-service CPU/RAM history for every cached service. Each newest timestamp goes to
     * every session's per-service watermark, and a failure skips only that service.
     */
    private void retrieveExistingAllServicesMetricsAndSendEventPerService(GSAtmosphereClient session) {
        if (servicesMap == null) {
            return;
        }
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            try {
                Long lastTimestamp = retrieveExistingServiceMetricsAndSendEvent(session, serviceName);
                if (lastTimestamp != null) {
                    for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                        webSocketWrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                    }
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending all services cpu and memory details message due to " + t.toString(), t);
                }
            }
        }
    }

    /**
     * Replays off-heap blob-store history only for STATEFUL MEMORYXTEND services, setting every
     * session's per-service watermark from the result.
     */
    private void retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(GSAtmosphereClient session) {
        if (servicesMap == null) {
            return;
        }
        Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
            ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
            if (processingUnit.getProcessingUnitType() == ExtendedProcessingUnit.ProcessingUnitTypeEnum.STATEFUL && processingUnit.getProcessingUnitLabel() == ExtendedProcessingUnit.ProcessingUnitLabelEnum.MEMORYXTEND) {
                String serviceName = processingUnit.getName();
                try {
                    Long lastTimestamp =
                            retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(session, serviceName);
                    if (lastTimestamp != null) {
                        for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                            webSocketWrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                        }
                    }
                } catch (Throwable t) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Exception thrown while sending memory xtend message for service [" + serviceName + "] message due to " + t.toString(), t);
                    }
                }
            }
        }
    }

    /**
     * Gives an empty map when servicesMap is null. A service whose REST call fails or returns null
     * is left out, so its host data is missing for that run only.
     */
    private Map<String, ServiceHostsUtilization> retrieveHostUtilizationInfoPerService() {
        Set<String> serviceNames = servicesMap != null ? servicesMap.keySet() : Collections.<String>emptySet();
        Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = new HashMap<>(serviceNames.size());
        for (String serviceName : serviceNames) {
            try {
                List<ProcessingUnitHostUtilization> processingUnitHostUtilizations =
                        RestApiProvider.getServiceHostUtilizationInfoByRest(serviceName);
                if (processingUnitHostUtilizations != null) {
                    ServiceHostsUtilization event = new ServiceHostsUtilization(serviceName, processingUnitHostUtilizations);
                    serviceHostsUtilizationEvents.put(serviceName, event);
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while retrieving service hosts utilization info for service [" + serviceName + "] due:" + t.toString(), t);
                }
            }
        }
        return serviceHostsUtilizationEvents;
    }

    /**
     * Sends the off-heap history only when at least one point has both a percent and a byte value.
     * It returns that list's last timestamp, or null, which leaves the watermarks unchanged.
     */
    private Long retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(GSAtmosphereClient session, String serviceName) {
        Map<Long, Number> existingBlobStoreOffheapUsedPercentFromHsqlDb =
                HsqlDbDataHandler.getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Number> existingSumBlobStoreOffheapUsedBytesFromHsqlDb =
                HsqlDbDataHandler.getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Set<Long> timestampKeys;
        if (existingBlobStoreOffheapUsedPercentFromHsqlDb.size() > existingSumBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = existingBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = existingSumBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }
        if (!timestampKeys.isEmpty()) {
            List<MemoryXtendStatisticsMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double percent = (Double) existingBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                Long bytes = (Long) existingSumBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);
                if (percent != null && bytes != null) {
                    MemoryXtendStatisticsMessage message = new MemoryXtendStatisticsMessage(serviceName, metricTimestamp, percent, bytes);
                    existingServicesStatisticsList.add(message);
                }
            }
            if (!existingServicesStatisticsList.isEmpty()) {
                MemoryXtendStatisticsHistoryMessage memoryXtendStatisticsHistoryMessage = new MemoryXtendStatisticsHistoryMessage(existingServicesStatisticsList);
                sendMessage(new Message(WebSocketEventTypes.SERVICE_MEMORY_XTEND_STATISTICS_HISTORY, memoryXtendStatisticsHistoryMessage), session);
            }
            return !existingServicesStatisticsList.isEmpty() ?
                    existingServicesStatisticsList.get(existingServicesStatisticsList.size() - 1).getTimestamp() : null;
        }
        return null;
    }

    /**
     * Same rules as the off-heap history, for per-service CPU/RAM. A point is kept only if CPU,
     * RAM bytes, RAM percent and the derived heap total are all present.
     */
    private Long retrieveExistingServiceMetricsAndSendEvent(GSAtmosphereClient session, String serviceName) {
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingCpuMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb =
                HsqlDbDataHandler.getExistingRamSumBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb =
                HsqlDbDataHandler.getExistingRamBytesMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, Map<String, Number>> existingRamPercentMetricsFromHsqlDb =
                HsqlDbDataHandler.getExistingRamPercentageMetricsFromHsqlDbPerService(connection, serviceName);
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(existingRamBytesMetricsFromHsqlDb, existingRamPercentMetricsFromHsqlDb);
        Set<Long> timestampKeys;
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }
        if (!timestampKeys.isEmpty()) {
            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = null;
                Long memoryHeapMax = null;
                if (ramUtilization.get(metricTimestamp) != null) {
                    ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                    memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                }

                if (cpuUsagePercent != null && ramUsagePercent != null && ramUsageBytes != null && memoryHeapMax != null) {
                    ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName, metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes, memoryHeapMax);
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }
            if (!existingServicesStatisticsList.isEmpty()) {
                ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage = new ServicesStatisticsUsageHistoryMessage(existingServicesStatisticsList);
                sendMessage(new Message(WebSocketEventTypes.SERVICE_STATISTICS_HISTORY, servicesStatisticsUsageHistoryMessage), session);
            }
            return !existingServicesStatisticsList.isEmpty() ?
                    existingServicesStatisticsList.get(existingServicesStatisticsList.size() - 1).getTimestamp() : null;
        }
        return null;
    }

    /**
     * Serializes outside the lock, so the JSON encoding of different messages can run in parallel.
     * Only the write to the client is serialized. Exceptions from sendMe reach the caller, and
     * every caller logs them. A null message sends nothing.
     */
    private static void sendMessage(Message message, GSAtmosphereClient session) {
        if (message != null) {
            String jsonContent = gson.toJson(message);
            synchronized (_lock) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("send message with id [" + message.getId() + "], session id=" + session.uuid());
                }
                if (_logger.isTraceEnabled()) {
                    _logger.trace(" message:" + jsonContent);
                }
                session.sendMe(jsonContent);
            }
        }
    }

    /**
     * Only logs. The session stays in sessions until afterConnectionClosed removes it.
     */
    public void handleTransportError(GSAtmosphereClient session, Throwable exception) {
        _logger.warn("Transport error thrown: " + (exception == null ? "" : exception.toString()), exception);
    }

    /**
     * Removing the session drops its watermarks as well. The pollers keep running with no
     * sessions: the metric queries skip because the min-watermark helpers return null, but the
     * services and spaces pollers still call REST.
     */
    public void afterConnectionClosed(GSAtmosphereClient session, Throwable t) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(" afterConnectionClosed, disconnected from "
                    + session.resource().getRequest().getRemoteAddr() + ", session id=" + session.uuid(), t);
        }
        sessions.remove(session.uuid());
    }

    /**
     * Swaps the source without touching the open connection, which stays in use. Later connects
     * lock on the new object.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
