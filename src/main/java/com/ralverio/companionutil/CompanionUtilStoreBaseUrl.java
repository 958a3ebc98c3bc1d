package com.ralverio.companionutil;

import java.util.HashMap;

/**
 * Caches the web API base URL of each NP service id until unbind.
 */
class CompanionUtilStoreBaseUrl {
	private static CompanionUtilStoreBaseUrl sInstance;

	private final HashMap<String, String> mCache = new HashMap<String, String>();

	static synchronized CompanionUtilStoreBaseUrl getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreBaseUrl();
		}
		return sInstance;
	}

	synchronized String getCache(String npServiceId) {
		return mCache.get(npServiceId);
	}

	synchronized void setCache(String npServiceId, String url) {
		mCache.put(npServiceId, url);
	}

	synchronized void clear() {
		mCache.clear();
	}
}
