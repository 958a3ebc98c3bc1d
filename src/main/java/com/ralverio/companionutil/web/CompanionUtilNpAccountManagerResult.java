package com.ralverio.companionutil.web;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import java.io.IOException;

/**
 * Reads the result Bundle of a sign-in through the SSO library.
 */
public class CompanionUtilNpAccountManagerResult {
	private boolean mCanceled;
	private boolean mHasIntent;
	private String mAccessToken;
	private long mExpirationDate;
	private String mDigest;
	private int mReasonCode;
	private int mVersaErrorCode;
	private int mVersaErrorHttpStatusCode;

	public CompanionUtilNpAccountManagerResult() {
	}

	/**
	 * Waits for the result; a cancel by the user (thrown, or reported by the reason code) is read
	 * as isCanceled(), a sign-in that needs a screen (an intent, or no activity given) as
	 * getHasIntent().
	 */
	public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException {
		Bundle bundle;
		try {
			bundle = future.getResult();
		} catch (OperationCanceledException e) {
			mCanceled = true;
			return;
		}
		if (bundle == null) {
			return;
		}
		mAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		mExpirationDate = bundle.getLong(SsoClientManager.KEY_EXPIRATION_DATE);
		mDigest = bundle.getString(SsoClientManager.KEY_ACCOUNT_DIGEST);
		mReasonCode = bundle.getInt(SsoClientManager.KEY_REASON_CODE);
		mHasIntent = bundle.containsKey(AccountManager.KEY_INTENT)
				|| mReasonCode == CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED;
		mVersaErrorCode = bundle.getInt(SsoClientManager.KEY_VERSA_ERROR_CODE);
		mVersaErrorHttpStatusCode = bundle.getInt(SsoClientManager.KEY_VERSA_ERROR_HTTP_STATUS_CODE);
		mCanceled = mReasonCode == CommonReasonCode.USER_CANCELED;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public boolean isServiceGone() {
		return mReasonCode == CommonReasonCode.AGW_SV_SERVICE_END;
	}

	public boolean isMaintenance() {
		return mReasonCode == CommonReasonCode.AGW_SV_SERVER_MAINTENANCE;
	}

	public boolean getHasIntent() {
		return mHasIntent;
	}

	/**
	 * A result that is neither a cancel, nor a token, nor a request for the sign-in screen.
	 */
	public boolean isFailed() {
		return !mCanceled && !mHasIntent && (mAccessToken == null || mAccessToken.isEmpty());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpirationDate() {
		return mExpirationDate;
	}

	public String getDigest() {
		return mDigest;
	}

	public int getReasonCode() {
		return mReasonCode;
	}

	public int getVersaErrorCode() {
		return mVersaErrorCode;
	}

	public int getVersaErrorHttpStatusCode() {
		return mVersaErrorHttpStatusCode;
	}

	@Override
	public String toString() {
		return "canceled[" + mCanceled + "],hasIntent[" + mHasIntent + "],reasonCode[" + mReasonCode
				+ "],versaErrorCode[" + mVersaErrorCode + "],versaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "]";
	}
}
