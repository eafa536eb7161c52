/*
 * Models a heap report as a read-only tree. The report holds timing fields and one space, the
 * space holds its data type reports, and each type holds per-property and per-index reports.
 * Fields have getters only, and these classes declare no constructors or setters.
 */
package com.mileren.newwebui.websockets.events.spaces;

import java.util.List;

public class HeapReport {
	private String duration;
	private String date;
	private String startTime;
	private long timeInMillis;
	private SpaceReport space;

	public SpaceReport getSpace() {
		return space;
	}

	public String getDuration() {
		return duration;
	}

	public String getDate() {
		return date;
	}

	public String getStartTime() {
		return startTime;
	}

	public long getTimeInMillis() {
		return timeInMillis;
	}

	/**
	 * Package-private nested holder for one space instance: its name, instance id, data type count
	 * and the list of type reports.
	 */
	static class SpaceReport {
		private String spaceName;
		private String instanceId;
		private int dataTypeCount;
		private List<SpaceTypeReport> types;

		public String getSpaceName() {
			return spaceName;
		}

		public String getInstanceId() {
			return instanceId;
		}

		public int getDataTypeCount() {
			return dataTypeCount;
		}

		public List<SpaceTypeReport> getTypes() {
			return types;
		}
	}

	/**
	 * One data type within the space: entry and property counts, total and uid sizes, and the
	 * property and index reports beneath it.
	 */
	static class SpaceTypeReport {
		private int numOfEntries;
		private int propertiesCount;
		private long totalSize;
		private long uidSizeCounter;
		private String typeName;
		private List<SpacePropertyReport> properties;
		private List<SpaceIndexReport> indexes;

		public int getNumOfEntries() {
			return numOfEntries;
		}

		public int getPropertiesCount() {
			return propertiesCount;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public long getUidSizeCounter() {
			return uidSizeCounter;
		}

		public String getTypeName() {
			return typeName;
		}

		public List<SpacePropertyReport> getProperties() {
			return properties;
		}

		public List<SpaceIndexReport> getIndexes() {
			return indexes;
		}
	}

	/**
	 * Size, name, repeated reference count and null count for one property of a type.
	 */
	static class SpacePropertyReport {
		private long size;
		private String propertyName;
		private int repeatedRefs;
		private int nulls;

		public long getSize() {
			return size;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public int getRepeatedRefs() {
			return repeatedRefs;
		}

		public int getNulls() {
			return nulls;
		}
	}

	/**
	 * Name and size of one index of a type.
	 */
	static class SpaceIndexReport {
		private String name;
		private long size;

		public String getName() {
			return name;
		}

		public long getSize() {
			return size;
		}
	}
}
