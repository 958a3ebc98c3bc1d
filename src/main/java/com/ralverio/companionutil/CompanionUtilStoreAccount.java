/*
 * Keeps a lazily created process-wide instance, with each accessor synchronized on it. UI code
 * that stores the account and codes and the session thread that reads them for a login see the
 * same values.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/**
 * Holds the signed-in user's account, and the PIN or pass code of the next console login.
 */
class CompanionUtilStoreAccount {
	private static CompanionUtilStoreAccount sInstance;

	private CompanionUtilAccount mAccount;
	/**
	 * Empty rather than null by default and after clear, so a login request gets an empty code
	 * when none is set.
	 */
	private String mPinCode = "";
	private String mPassCode = "";

	static synchronized CompanionUtilStoreAccount getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreAccount();
		}
		return sInstance;
	}

	synchronized String getAccountId() {
		return mAccount == null ? null : mAccount.mAccountId;
	}

	synchronized String getOnlineId() {
		return mAccount == null ? null : mAccount.mOnlineId;
	}

	synchronized void setAccount(CompanionUtilAccount account) {
		mAccount = account;
	}

	synchronized String getPinCode() {
		return mPinCode;
	}

	synchronized void setPinCode(String pinCode) {
		mPinCode = pinCode;
	}

	synchronized String getPassCode() {
		return mPassCode;
	}

	synchronized void setPassCode(String passCode) {
		mPassCode = passCode;
	}

	synchronized void clear() {
		mAccount = null;
		mPinCode = "";
		mPassCode = "";
	}
}
