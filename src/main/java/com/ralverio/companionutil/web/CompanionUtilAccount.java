/*
 * Plain holder with public mutable fields and no checks; toString prints both ids in brackets.
 */
package com.ralverio.companionutil.web;

/**
 * The signed-in user's PSN account.
 */
public class CompanionUtilAccount {
	public String mAccountId;
	public String mOnlineId;

	@Override
	public String toString() {
		return "accountId[" + mAccountId + "],onlineId[" + mOnlineId + "]";
	}
}
