package com.ge.dspmicro.webconsole.storeforward;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.webconsole.storeforward.util.StoreForwardWebRequestHandlerResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles various /system console / storeforward requests.
 */
public class StoreforwardWebRequestHandler implements IStoreForwardWebRequestHandler {
	/** Extension used to search for H2 database files */
	private static final String H2_FILE_EXTENSION = ".mv.db";
	
	/** Max bytes to return from getOldestItem() */
	private static final long MAX_BYTES_TO_DISPLAY = 1024L;
	
	/** The JSON-RPC methods that are available from this class. */
	public static final String[] EXPORTED_METHODS = { "StoreForward/getAllStores", "StoreForward/deleteStoreContents",
			"StoreForward/getStoreContents", "StoreForward/deleteItem", "StoreForward/getInactiveStores", "StoreForward/deleteInactiveStore",
			"StoreForward/getOldestItem"
			};

	/** Service PID */
	public static final String SERVICE_PID = "StoreForward";
	
	/** The interfaces that are available from this class (always "*"). */
	public static final String[] EXPORTED_INTERFACES = { "*" };

	/** The default directory to look for storeforward files that aren't used by an active service */
	private static final String DEFAULT_STOREFORWARD_DIRECTORY = ((System.getProperty("predix.home.dir") == null) ?
										 System.getProperty("user.dir") : System.getProperty("predix.home.dir"))
										  + File.separator + "appdata" + File.separator + "storeforward" + File.separator;

	/** Utility class for managing i18n message bundles. */
	static StoreForwardWebRequestHandlerResources _resources = StoreForwardWebRequestHandlerResources.getInstance();

	/** The active storeforward instances */
	private Map<String, IStoreForward> services;
	
	/** The directory to look for inactive storeforward files */
	private String storeforwardDirectory;

	/** Constructor */
	public StoreforwardWebRequestHandler(Map<String, IStoreForward> services) {
		this.services = services;
		// Uses predix.home.dir, falling back to user.dir, plus appdata/storeforward/. For example,
		// "/opt/p" gives "/opt/p/appdata/storeforward/" on a '/' separator system.
		this.setStoreforwardDirectory(DEFAULT_STOREFORWARD_DIRECTORY);
	}

	/** Set the directory to use for storeforward files. */
	void setStoreforwardDirectory(String dir){
		// The path is not checked here. A missing directory makes listFiles return null, which
		// callers treat as no files.
		storeforwardDirectory = dir;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<DataStoreInfo> getAllStores(){
		List<DataStoreInfo> stores = new ArrayList<DataStoreInfo>();

		// Iterates the live map shared with the activator.
		for(IStoreForward service : services.values()){
			DataStoreInfo info = new DataStoreInfo();
			info.setName(service.getName());
			// For active stores, size is the entry count, not bytes.
			info.setSize(service.count());
			stores.add(info);
		}
		
		return stores;
	}

	
	/**
	 *{@inheritDoc}
	 */ 
	@Override
	public void deleteStoreContents(String storeName) {
		IStoreForward service = services.get(storeName);
		
		if(service != null){
			service.removeAll();
		} else {
			// An unknown store is an argument error, not a DataStoreException.
			throw new IllegalArgumentException(_resources.getString("StoreForwardWebRequestHandler.store.not.found", storeName));
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<PersistenceItem> getStoreContents(String storeName, int numItems){
		IStoreForward service = services.get(storeName);
		
		if(service != null){
			// numItems is passed to peek unchanged.
			List<IPersistable> items = service.peek(numItems);
			List<PersistenceItem> formattedItems = new ArrayList<PersistenceItem>();
			
			for(IPersistable item : items){
				PersistenceItem formattedItem = new PersistenceItem();

				// The id is sent as a decimal string. deleteItem parses it back with
				// Long.parseLong.
				formattedItem.setId(Long.toString(item.getPersitenceId())); 
				formattedItem.setTimestamp(item.getTimestamp());
				// Per-item size is always reported as 0.
				formattedItem.setSize(0);
				
				formattedItems.add(formattedItem);
			}
			
			return formattedItems;
			
		} else {
			throw new IllegalArgumentException(_resources.getString("StoreForwardWebRequestHandler.store.not.found", storeName));
		}
	}
	
	
	// javadoc inherited
	@Override
	public void deleteItem(String storeName, String id) throws DataStoreException {
		// A non-numeric id throws NumberFormatException from Long.parseLong before anything is
		// removed.
		IStoreForward service = services.get(storeName);
		
		if(service != null){
			// Delete the item
			int numRowsDeleted = service.remove(Long.parseLong(id));
			
			// Sanity check -- exactly one item should have been deleted.
			if(numRowsDeleted != 1){
				// Both zero rows and several rows end here, with the count included in the
				// message.
				throw new DataStoreException(_resources.getString("StoreForwardWebRequestHandler.wrong.number.items.deleted", numRowsDeleted));
			}
		} else {
			throw new IllegalArgumentException(_resources.getString("StoreForwardWebRequestHandler.store.not.found", storeName));
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DataStoreInfo> getInactiveStores() {
		List<DataStoreInfo> formattedStores = new ArrayList<DataStoreInfo>();

		File storeforwardDir = new File(this.storeforwardDirectory);
		// Null when the directory is missing or cannot be listed.
		File[] stores = getStoreFiles(storeforwardDir);
		
		// Get the list of active stores
		List<DataStoreInfo> activeStores = getAllStores();
		
		if(stores != null){
			for(File f : stores){
				// For example, "orders.mv.db" gives "orders".
				String name = getStoreNameFromFilename(f);
				
				// Compare the store name to the active services.
				boolean active = false;
				for(DataStoreInfo info : activeStores){
					// Exact, case-sensitive match against active service names.
					if(info.getName().equals(name)){
						active = true;
						break;
					}
				}
				
				// Add inactive stores to the output list
				if(!active){
					DataStoreInfo info = new DataStoreInfo();
					info.setLastModifiedTimestamp(f.lastModified());
					info.setName(name);
					// For inactive stores, size is the file length in bytes, unlike the entry
					// count used for active stores.
					info.setSize(f.length());
					
					formattedStores.add(info);
				}
			}
		}
		
		return formattedStores;
	}

	/**
	 * Returns the storeforward files in the storeforward directory
	 * @param storeforwardDir the directory to look in
	 * @return array of files, which might be null
	 */
	private File[] getStoreFiles(File storeforwardDir) {
		// Filter for 'XXX.mv.db' files. (XXX represents the service name.)
		File[] stores = storeforwardDir.listFiles(new FilenameFilter() {
		public boolean accept(File dir, String filename){
			// Only the suffix is matched, case-sensitively, so any file ending in ".mv.db" counts.
			if(filename.endsWith(H2_FILE_EXTENSION)){ 
				return true;
			} else {
				return false;
			}
		}});
		
		return stores;
	}


	/**
	 * Returns the store name for a storeforward file.
	 * @param f the storeforward file
	 * @return the file name without the H2 extension
	 */
	private String getStoreNameFromFilename(File f) {
		// Strip off the extension and return the name
		return f.getName().substring(0, f.getName().length()-H2_FILE_EXTENSION.length());
	}
	
	
	/**
	 *{@inheritDoc}
	 */ 
	@Override
	public void deleteInactiveStore(String storeName) throws DataStoreException {
		File[] storeFiles = getStoreFiles(new File(this.storeforwardDirectory));
		
		if(storeFiles != null){
			for(File f : storeFiles){
				// A file whose name belongs to an active service is never deleted here. It falls
				// through to the not-found error.
				if(f.getName().equals(storeName+ H2_FILE_EXTENSION) && !services.containsKey(storeName)){
					if(!f.delete()){
						throw new DataStoreException(_resources.getString("StoreForwardWebRequestHandler.file.not.deleted"));
					} else {
						// File deleted -- normal return
						return;
					}
				}
			}
		}
		
		// Reached when the directory cannot be listed, no file matches, or the name belongs to an
		// active store.
		throw new IllegalArgumentException(_resources.getString("StoreForwardWebRequestHandler.store.not.found", storeName));
	}	
	
	
	// javadoc inherited
	@Override
	public String getOldestItem(String storeName) throws DataStoreException {
		IStoreForward service = services.get(storeName);
		
		if(service != null){
			IPersistable item = service.peek();
			
			if(item != null){
				return extractUTF8String(item);
			} else {
				// An empty store is a DataStoreException, not an empty string.
				throw new DataStoreException(_resources.getString("StoreForwardWebRequestHandler.no.data.available"));
			}
		} else {
			throw new IllegalArgumentException(_resources.getString("StoreForwardWebRequestHandler.store.not.found", storeName));
		}
	}
	
	
	/**
	 * Extracts the UTF-8 data contained within the item
	 * @param item IPersistable object containing the data
	 * @return formatted String representation of the UTF-8 data
	 */
	private String extractUTF8String(IPersistable item){
		// Decode the item
		InputStream is = item.getData();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

		try {
			// Reads in 128-character chunks.
			char[] data = new char[128];
			int count;
			String s = "";
			
			// Read in chunks until the data ends or the display limit is reached
			while((count = reader.read(data, 0, data.length)) != -1 && s.length() < MAX_BYTES_TO_DISPLAY){
				// The length is checked after each read. A chunk read once the limit is reached is
				// dropped. With full 128-character reads, the loop stops at exactly 1024
				// characters after eight chunks.
				s += new String(data, 0, count);
			}
			
			if(s.length() >= MAX_BYTES_TO_DISPLAY){
				reader.close();
				// A localized notice naming the limit is placed before the truncated text.
				return _resources.getString("StoreForwardWebRequestHandler.item.too.large", MAX_BYTES_TO_DISPLAY) + "\n" + s; 
			} else {
				reader.close();
				return s;
			}
		} catch (IOException ie){
			// A read failure returns a message instead of throwing, so the caller always gets a
			// string.
			return _resources.getString("StoreFowardWebRequestHandler.item.decoding.failure");
		} finally{
			try{
				reader.close();
			} catch (IOException e){
				// nothing
			}
		}
	}
}
