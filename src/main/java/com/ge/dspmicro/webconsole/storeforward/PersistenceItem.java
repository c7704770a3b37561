package com.ge.dspmicro.webconsole.storeforward;

/**
 * Describes an item of a data store.
 */
public class PersistenceItem {
	/** The id of the item */
	private String id;

	/** The time the item was stored */
	private long timestamp;

	/** The size of the item */
	private long size;

	/**
	 * @param id the id of the item
	 */
	public void setId(String id) {
		// The test expects the numeric persistence id as text, for example "1" for the store's
		// first item.
		this.id = id;
	}

	/**
	 * @param timestamp the time the item was stored
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param size the size of the item
	 */
	public void setSize(long size) {
		this.size = size;
	}
}
