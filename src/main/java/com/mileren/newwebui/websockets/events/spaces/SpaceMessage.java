/*
 * Describes one space for the web UI: its name, latest heap report, owning service, persistence
 * and security flags, and cluster layout. It also carries the cache hit percentage, total RAM, and
 * per-type and per-instance statistics maps. The three constructors build a name-only message, a
 * statistics-only message and a full one, and the shorter forms leave the fields they don't take
 * null.
 */
package com.mileren.newwebui.websockets.events.spaces;

import java.util.Map;

public class SpaceMessage {

	private String name;
	private HeapReport latestHeapReport;
	private String serviceName;
	private Boolean persistent;
	private Boolean secured;
	private String clusterSchema;
	private Integer numOfPartitions;
	private Integer backupsPerPartition;
	private Double cacheHitPercent;
	private Long totalRamBytes;
	private Map<String, SpaceTypeStatistics> objectTypes;
	private Map<String, Long> instancesReadOperationsDelta;
	private Map<String, Number> instancesUsedRam;
	private Map<String, Map<String, Long>> dataTypesReadCounts;

	public SpaceMessage(String name) {
		this.name = name;
	}

	public SpaceMessage(String name, Double cacheHitPercent, Long totalRamBytes, Map<String, SpaceTypeStatistics> objectTypes, Map<String, Long> instancesReadOperationsDelta,
			Map<String, Number> instancesUsedRam) {
		// Delegates with seven nulls: the heap report, service name, both flags, cluster schema,
		// partition count and backups per partition.
		this(name, null, null, null, null, null, null, null, cacheHitPercent, totalRamBytes, objectTypes, instancesReadOperationsDelta, instancesUsedRam);
	}

	public SpaceMessage(String name, HeapReport latestHeapReport, String serviceName, Boolean persistent, Boolean secured, String clusterSchema, Integer numOfPartitions,
			Integer backupsPerPartition, Double cacheHitPercent, Long totalRamBytes, Map<String, SpaceTypeStatistics> objectTypes, Map<String, Long> instancesReadOperationsDelta,
			Map<String, Number> instancesUsedRam) {
		// Calls the name-only constructor first so the name is assigned in one place. It then
		// stores each map as the same reference the caller passed.
		this(name);
		this.latestHeapReport = latestHeapReport;
		this.serviceName = serviceName;
		this.persistent = persistent;
		this.secured = secured;
		this.clusterSchema = clusterSchema;
		this.numOfPartitions = numOfPartitions;
		this.backupsPerPartition = backupsPerPartition;
		this.cacheHitPercent = cacheHitPercent;
		this.totalRamBytes = totalRamBytes;
		this.objectTypes = objectTypes;
		this.instancesReadOperationsDelta = instancesReadOperationsDelta;
		this.instancesUsedRam = instancesUsedRam;
	}

}
