/*
 * Keeps a lazily created process-wide instance whose info, name, OS version and model getters feed
 * the session's login request. Every accessor is synchronized on the instance, so the session
 * thread sees the latest values. clear puts each field back to its start value.
 */
package com.ralverio.companionutil;

/**
 * Holds what the console login tells about this application and device.
 */
class CompanionUtilStoreApplicationInfo {
	private static CompanionUtilStoreApplicationInfo sInstance;

	/** Low nibble: 0 system companion, 1 game companion. */
	private int mInfo;
	/**
	 * The strings start empty, not null, and clear restores that. Before any setter runs, the
	 * login request gets empty strings from here.
	 */
	private String mName = "";
	private String mOsVersion = "";
	private String mModelName = "";
	private String mPackageName = "";
	private String mAppVersion = "";

	static synchronized CompanionUtilStoreApplicationInfo getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreApplicationInfo();
		}
		return sInstance;
	}

	synchronized int getInfo() {
		return mInfo;
	}

	synchronized void setInfo(int info) {
		mInfo = info;
	}

	synchronized String getName() {
		return mName;
	}

	synchronized void setName(String name) {
		mName = name;
	}

	synchronized String getOsVersion() {
		return mOsVersion;
	}

	synchronized void setOsVersion(String osVersion) {
		mOsVersion = osVersion;
	}

	synchronized String getModelName() {
		return mModelName;
	}

	synchronized void setModelName(String modelName) {
		mModelName = modelName;
	}

	synchronized void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	synchronized void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	synchronized void clear() {
		mInfo = 0;
		mName = "";
		mOsVersion = "";
		mModelName = "";
		mPackageName = "";
		mAppVersion = "";
	}
}
