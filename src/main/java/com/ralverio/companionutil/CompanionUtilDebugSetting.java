/*
 * Holds a debug flag, an encryption flag and an application version as package-private state with
 * plain accessors. The string setter turns a "major.minor" text into one int through
 * calculateVersion, and INVALID_VERSION is used when that fails.
 */
package com.ralverio.companionutil;

import java.math.BigDecimal;

/**
 * デバッグ設定
 */
public class CompanionUtilDebugSetting {
	
	private boolean debug = false;
	private boolean encrypted;
	private int applicationVersion = INVALID_VERSION;
	/** バージョンエラー値 */
	static final int INVALID_VERSION = -1;

	CompanionUtilDebugSetting() {
		// DO NOTHING
	}

	int calculateVersion(final String ver) {
		int result = INVALID_VERSION;
		try {
			int numMajor = 0;
			int numMinor = 0;
			// The value is rounded half-up to one decimal, so only one minor digit (0 to 9)
			// survives; "1.25" becomes 1.3.
			final BigDecimal bigDec = new BigDecimal(String.valueOf(ver)).setScale(1, BigDecimal.ROUND_HALF_UP);
			final Double doubleVal = bigDec.doubleValue();
			numMajor = doubleVal.intValue();
			numMinor = (int)((doubleVal * 10) - (numMajor * 10));
			// 小数点以上が2バイト、それ以下が2バイトになるようにする
			result = ((numMajor << 16)) + numMinor;
		}
		catch (Exception e) {
			CompanionUtilErrorLog.log("cause exception calculateVersion " + e.getClass());
		}
		return result;
	}
	
	int getApplicationVersion() {
		return this.applicationVersion;
	}
	
	boolean isDebug() {
		return this.debug;
	}
	
	boolean isEncrypted() {
		return this.encrypted;
	}
	
	void setApplicationVersion(final int applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	
	void setApplicationVersion(final String applicationVersion) {
		this.applicationVersion = calculateVersion(applicationVersion);
	}
	
	void setDebug(final boolean debug) {
		this.debug = debug;
	}
	
	void setEncrypted(final boolean encrypted) {
		this.encrypted = encrypted;
	}

}
