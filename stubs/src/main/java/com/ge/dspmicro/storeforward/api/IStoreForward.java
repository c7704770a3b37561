package com.ge.dspmicro.storeforward.api;

import java.util.List;

/**
 * Stand-in for the gateway's store-and-forward service API, which is not served.
 * Holds only the members the web console bundle calls.
 */
public interface IStoreForward {

	/**
	 * @return the name of the store
	 */
	public String getName();

	/**
	 * @return the number of items in the store
	 */
	public long count();

	/**
	 * Deletes every item in the store.
	 */
	public void removeAll();

	/**
	 * @return the oldest item, or null when the store is empty
	 */
	public IPersistable peek();

	/**
	 * @param numItems the number of items to return
	 * @return up to numItems items, oldest first
	 */
	public List<IPersistable> peek(int numItems);

	/**
	 * Deletes one item.
	 * @param id the id of the item
	 * @return the number of items deleted
	 */
	public int remove(long id);
}
