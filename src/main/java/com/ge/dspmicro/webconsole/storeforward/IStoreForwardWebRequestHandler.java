package com.ge.dspmicro.webconsole.storeforward;

import java.util.List;

/**
 * Methods exposed over JSON RPC. Their names match StoreforwardWebRequestHandler.EXPORTED_METHODS.
 * In that implementation, an unknown store name raises IllegalArgumentException, and
 * DataStoreException signals a failed operation on a known store. Active stores are looked up by
 * service name. Inactive stores are H2 files in the storeforward directory whose names match no
 * active service.
 */
public interface IStoreForwardWebRequestHandler {
		
	/**
	 * Get the list of active stores from the registered store forward components. 
	 * the name and the number of entries are returned for each store.
	 * @return a list of active data stores
	 */
	public List<DataStoreInfo> getAllStores();
	
	/**
	 * Get the list of inactive stores in the storeforward directory. The returned
	 * list does not include any stores that are currently active. This is accomplished
	 * by comparing the file names to the stores retuned by getAllStores. The total number of entries in each
	 * store is not returned, but the file size is.
	 * @return a list of inactive stores
	 */
	public List<DataStoreInfo> getInactiveStores();
	
	/**
	 * Returns the oldest item in a store. Items that are larger than 1024 bytes are 
	 * truncated. 
	 * @param storeName the name of the store
	 * @return a String representation of the oldest item, but not formatted. 
	 */
	public String getOldestItem(String storeName) throws DataStoreException;
		
	/**
	 * Delete all records from the specified service.
	 * @param storeName - the name of the service
	 */
	public void deleteStoreContents(String storeName);
	
	/**
	 * Delete the specified inactive store. These are only the database files within the storeforward
	 * directory.
	 * @param storeName the name of the store
	 */
	public void deleteInactiveStore(String storeName) throws DataStoreException; 
	
	/**
	 * Returns a few of items in the specified store.
	 * @param storeName the name of the store
	 * @param numItems the number of items to return
	 * @return the items found in the store
	 */
	public List<PersistenceItem> getStoreContents(String storeName, int numItems);
	
	/**
	 * Delete the specified item from the service.
	 * @param storeName - the name of the service
	 * @param name - the id of the item to delete
	 */
	public void deleteItem(String storeName, String name) throws DataStoreException;

}
