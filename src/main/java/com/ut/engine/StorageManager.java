/*
 * Creates and caches the KeyValueStore objects the engine uses, one per purpose, opened under the
 * device ID given at construction. Each getter returns its cached store if there is one. Otherwise
 * it builds a store only when a context and a non-empty device ID exist; if not, it returns null
 * without caching, so a later call tries again. Store names gain an underscore and the suffix when
 * a suffix is set. release drops the cached stores so the next getter call rebuilds them.
 */
package com.ut.engine;

import android.content.Context;

import org.ut.android.utils.StringUtils;

import com.ut.Config;
import com.ut.engine.storage.KeyValueStore;

public class StorageManager {

	private Context context = null;

	private String sdkSessionSuffix = null;
	private String deviceID = null;

	private KeyValueStore commonStore = null;
	private KeyValueStore packageStore = null;
	private KeyValueStore appLockStore = null;
	private KeyValueStore serviceLockStore = null;
	private KeyValueStore globalStore = null;

	/**
	 * 初始化StorageManager类
	 * @param context 上下文
	 * @param suffix 存储名称后缀
	 * @param id 存储ID
	 */
	public StorageManager(Context context, String suffix, String id) {

		this.context = context;

		// The suffix keeps stores apart by name: suffix "abc" makes the common store
		// "UTCommon_abc", while a null or empty suffix gives plain "UTCommon".
		sdkSessionSuffix = suffix;
		deviceID = id;

	}

	/**
	 * Only clears the references; the next getter call creates new store objects.
	 */
	public void release() {
		commonStore = null;
		packageStore = null;
		appLockStore = null;
		serviceLockStore = null;
		globalStore = null;
	}

	/**
	 * 创建一个默认的KeyValueStore
	 * @param context 上下文
	 * @return KeyValueStore对象
	 */
	public static KeyValueStore createDefaultStore(Context context) {
		// Does not depend on any instance; it uses the global store ID and returns null when the
		// context is null.
		KeyValueStore store = null;

		if (null != context) {
			store = new KeyValueStore(context, Config.GLOBAL_STORE_ID, "Alvin2", false, true);
		}

		return store;
	}

	/**
	 * 获取KeyValueStore
	 * @return KeyValueStore对象
	 */
	public KeyValueStore getCommonStore() {

		if (null != commonStore) {
			return commonStore;
		}

		if (null != context && !StringUtils.isEmpty(deviceID)) {
			if (!StringUtils.isEmpty(sdkSessionSuffix)) {
				commonStore = new KeyValueStore(context, deviceID, "UTCommon_" + sdkSessionSuffix, false, false);
			} else {
				commonStore = new KeyValueStore(context, deviceID, "UTCommon", false, false);
			}
		}

		return commonStore;

	}

	/**
	 * 获取KeyValueStore
	 * @return KeyValueStore对象
	 */
	public KeyValueStore getGlobalStore() {

		if (null != globalStore) {
			return globalStore;
		}

		// The device ID must be non-empty here too, even though this store is opened under
		// Config.GLOBAL_STORE_ID rather than the device ID.
		if (null != context && !StringUtils.isEmpty(deviceID)) {
			globalStore = new KeyValueStore(context, Config.GLOBAL_STORE_ID, "UTGlobal", false, false);
		}

		return globalStore;

	}

	/**
	 * 获取KeyValueStore
	 * @return KeyValueStore对象
	 */
	public KeyValueStore getPackageStore() {

		if (null != packageStore) {
			return packageStore;
		}

		if (null != context && !StringUtils.isEmpty(deviceID)) {
			if (!StringUtils.isEmpty(sdkSessionSuffix)) {
				packageStore = new KeyValueStore(context, deviceID, "UTPackage_" + sdkSessionSuffix, false, false);
			} else {
				packageStore = new KeyValueStore(context, deviceID, "UTPackage", false, false);
			}
		}

		return packageStore;

	}

	/**
	 * 获取KeyValueStore
	 * @return KeyValueStore对象
	 */
	public KeyValueStore getServiceLockStore() {

		if (null != serviceLockStore) {
			return serviceLockStore;
		}

		if (null != context && !StringUtils.isEmpty(deviceID)) {
			if (StringUtils.isEmpty(sdkSessionSuffix)) {
				serviceLockStore = new KeyValueStore(context, deviceID, "UTPackageServiceLock", false, false);
			} else {
				serviceLockStore = new KeyValueStore(context, deviceID, "UTPackageServiceLock_" + sdkSessionSuffix, false, false);
			}
		}

		return serviceLockStore;

	}

	/**
	 * 获取KeyValueStore
	 * @return KeyValueStore对象
	 */
	public KeyValueStore getAppLockStore() {

		if (null != appLockStore) {
			return appLockStore;
		}

		if (null != context && !StringUtils.isEmpty(deviceID)) {
			if (StringUtils.isEmpty(sdkSessionSuffix)) {
				appLockStore = new KeyValueStore(context, deviceID, "UTPackageAPPLock", false, false);
			} else {
				appLockStore = new KeyValueStore(context, deviceID, "UTPackageAPPLock_" + sdkSessionSuffix, false, false);
			}
		}

		return appLockStore;

	}

}
