package com.lanmelia.android.currency.datastore;

/**
 * The Class DataStoreManagerException.
 * 
 *
 */
public class DataStoreManagerException extends RuntimeException {

	/**
	 * Instantiates a new data store manager exception.
	 */
	public DataStoreManagerException() {
		super();
	}

	/**
	 * Instantiates a new data store manager exception.
	 *
	 * @param detailMessage the detail message
	 */
	public DataStoreManagerException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Instantiates a new data store manager exception.
	 *
	 * @param throwable the throwable
	 */
	public DataStoreManagerException(Throwable throwable) {
		// DataStoreManager uses this to wrap checked I/O, reflection and JSON failures as
		// unchecked, keeping the original as the cause.
		super(throwable);
	}

	/**
	 * Instantiates a new data store manager exception.
	 *
	 * @param detailMessage the detail message
	 * @param throwable the throwable
	 */
	public DataStoreManagerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
