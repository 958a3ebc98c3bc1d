/*
 * Reports a non-200 HTTP status from the gateway, with the numeric status kept for getErrorCode.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

public class HttpResponseException extends Exception {

	private static final long serialVersionUID = -7926564791311113374L;

	private int errorCode;

	private StatusCode status;

	public HttpResponseException(String Type, int errorCode) {
		this.errorCode = errorCode;
		this.status = StatusCode.getReasonCode(errorCode);
	}

	/**
	 * errorCode stays 0 with this constructor.
	 */
	public HttpResponseException() {
		this.status = StatusCode.STATUS_CODE_UNKNOWN;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
