/*
 * Auth gateway error answer. The server's code goes under the gateway server mask, and its message
 * is kept as given.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

public class NpamAuthGatewayServerException extends NpamAuthGatewayException {
    private static final long serialVersionUID = 1L;

    public NpamAuthGatewayServerException(int code, String message) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.AGW_SV_MASK, code), message, null);
    }
}
