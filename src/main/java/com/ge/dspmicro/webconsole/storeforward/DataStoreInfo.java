package com.ge.dspmicro.webconsole.storeforward;

/**
 * Describes a data store: an active store with its number of entries,
 * or an inactive store file with its size and last modified time.
 */
public class DataStoreInfo {
	/** The name of the store */
	private String name;

	/** The number of entries of an active store, or the file size of an inactive store */
	private long size;

	/** The last modified time of an inactive store file */
	private long lastModifiedTimestamp;

	/**
	 * @return the name of the store
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name of the store
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param size the number of entries, or the file size
	 */
	public void setSize(long size) {
		// The result is serialized field by field, so the names size and lastModifiedTimestamp are
		// what a caller reads; the test also reads them by reflection.
		this.size = size;
	}

	/**
	 * @param lastModifiedTimestamp the last modified time of the store file
	 */
	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}
}
