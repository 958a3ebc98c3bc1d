package com.ralverio.companionutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, in the preferences, the guid of the console last connected to, so the discovery
 * picks it again.
 */
class CompanionUtilConnectedDevice {
	private static final String PREFERENCES = "com.ralverio.companionutil.CompanionUtilConnectedDevice";
	private static final String KEY_GUID = "guid";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static void set(Context context, String guid) {
		getPreferences(context).edit().putString(KEY_GUID, guid).commit();
	}

	/**
	 * @return the guid, or "" when none is remembered
	 */
	static String get(Context context) {
		return getPreferences(context).getString(KEY_GUID, "");
	}

	static void clear(Context context) {
		getPreferences(context).edit().remove(KEY_GUID).commit();
	}
}
