/*
 * Auth gateway network failure: its reason code puts the cause's network detail under the gateway
 * network mask, with no message.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

public class NpamAuthGatewayNetworkException extends NpamAuthGatewayException {
    private static final long serialVersionUID = 1L;

    public NpamAuthGatewayNetworkException(Throwable cause) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.AGW_NW_MASK, networkDetail(cause)), null, cause);
    }
}
