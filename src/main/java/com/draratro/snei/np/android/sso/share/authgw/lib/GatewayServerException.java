/*
 * Carries a gateway reason code and the ReasonCode it resolves to.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

public class GatewayServerException extends Exception {

	private static final long serialVersionUID = -126210584949128949L;

	private int errorCode;

	private ReasonCode reason;

	public GatewayServerException(int errorCode) {
		this.errorCode = errorCode;
		// Resolved once here; unmatched codes give REASON_CODE_UNKNOWN, so getReason never returns
		// null.
		this.reason = ReasonCode.getReasonCode(errorCode);
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public ReasonCode getReason() {
		return this.reason;
	}
}
