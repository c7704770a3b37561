package com.ge.dspmicro.webconsole.storeforward;

/**
 * Defines a DataStoreException.
 *
 */
public class DataStoreException extends Exception {
	/** Serial Version UID*/
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message. Thrown when a store exists but the requested operation on it cannot
	 * complete.
	 */
	public DataStoreException(String message) {
		super(message);
	}
	
}
