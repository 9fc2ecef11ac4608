package com.ut;

public class Config {

	/**
	 * Id of the stores shared by every device id (StorageManager.getGlobalStore, createDefaultStore).
	 */
	public static final String GLOBAL_STORE_ID = "UTGlobalStore";

}
