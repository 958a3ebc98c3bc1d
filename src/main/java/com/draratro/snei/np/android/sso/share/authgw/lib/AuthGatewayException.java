/*
 * Checked exception wrapping I/O failures from GatewayRequest.execute, or carrying a message such
 * as TicketRequest's missing-version error.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

public class AuthGatewayException extends Exception {

	private static final long serialVersionUID = -3528717972558052938L;

	public AuthGatewayException(Throwable throwable) {
		super(throwable);
	}

	public AuthGatewayException(String msg) {
		super(msg);
	}
}
