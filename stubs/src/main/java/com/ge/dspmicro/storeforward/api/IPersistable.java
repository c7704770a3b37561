package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;

/**
 * Stand-in for an item of the gateway's store-and-forward service API, which is not served.
 * Holds only the members the web console bundle calls.
 */
public interface IPersistable {

	/**
	 * @return the id of the item in its store
	 */
	public long getPersitenceId();

	/**
	 * @return the time the item was stored, in milliseconds
	 */
	public long getTimestamp();

	/**
	 * @return the item's data
	 */
	public InputStream getData();
}
