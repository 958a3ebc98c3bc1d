/*
 * Auth gateway answer that could not be used. The detail goes under the gateway protocol mask, and
 * the message records the status, such as "HTTP 503".
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

public class NpamAuthGatewayProtocolException extends NpamAuthGatewayException {
    private static final long serialVersionUID = 1L;

    public NpamAuthGatewayProtocolException(int httpStatus, int code) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.AGW_PR_MASK, code), "HTTP " + httpStatus, null);
    }
}
