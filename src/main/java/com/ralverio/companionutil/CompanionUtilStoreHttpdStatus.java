/*
 * Keeps one process-wide copy of the last httpd status fields, created on first getInstance() and
 * shared by every caller. Each setter writes a single field under the instance lock. No setter
 * touches another field, so a full status update is a series of separate calls, and a reader on
 * another thread could see it half applied. clear() returns every field to the same zero and false
 * values a new instance starts with.
 */
package com.ralverio.companionutil;

/**
 * Holds the last httpd status the console sent.
 */
class CompanionUtilStoreHttpdStatus {
	/**
	 * Lazily created under the class lock in getInstance(), so concurrent first callers still get
	 * one shared instance.
	 */
	private static CompanionUtilStoreHttpdStatus sInstance;

	private int mStatus;
	private int mPort;
	private int mOrientation;
	private boolean mSupportHostInformation;
	private int mLanguage;
	private int mDateFormat;
	private int mTimeFormat;
	private int mTimeZone;
	private int mSummertime;
	private boolean mSupportZoom;

	static synchronized CompanionUtilStoreHttpdStatus getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreHttpdStatus();
		}
		return sInstance;
	}

	synchronized void setStatus(int status) {
		mStatus = status;
	}

	synchronized void setPort(int port) {
		mPort = port;
	}

	synchronized void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	synchronized void setSupportHostInformation(boolean supportHostInformation) {
		mSupportHostInformation = supportHostInformation;
	}

	synchronized void setLanguage(int language) {
		mLanguage = language;
	}

	synchronized void setDateFormat(int dateFormat) {
		mDateFormat = dateFormat;
	}

	synchronized void setTimeFormat(int timeFormat) {
		mTimeFormat = timeFormat;
	}

	synchronized void setTimeZone(int timeZone) {
		mTimeZone = timeZone;
	}

	synchronized void setSummertime(int summertime) {
		mSummertime = summertime;
	}

	synchronized void setSupportZoom(boolean supportZoom) {
		mSupportZoom = supportZoom;
	}

	/**
	 * Resets to the defaults a fresh instance has, so after clear() the store is equivalent to an
	 * unused one.
	 */
	synchronized void clear() {
		mStatus = 0;
		mPort = 0;
		mOrientation = 0;
		mSupportHostInformation = false;
		mLanguage = 0;
		mDateFormat = 0;
		mTimeFormat = 0;
		mTimeZone = 0;
		mSummertime = 0;
		mSupportZoom = false;
	}
}
