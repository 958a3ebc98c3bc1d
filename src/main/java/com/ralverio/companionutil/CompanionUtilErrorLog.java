package com.ralverio.companionutil;

import android.util.Log;

/**
 * Error log of the packet and settings code.
 */
class CompanionUtilErrorLog {
	private static final String TAG = "CompanionUtil";

	static void error(String msg) {
		Log.e(TAG, msg);
	}

	static void log(String msg) {
		Log.w(TAG, msg);
	}
}
