/*
 * Base failure carrying a reason code. networkDetail maps a network exception to the detail that
 * subclasses combine with their own network mask.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * A failure of the SSO client that carries a reason code (see CommonReasonCode).
 */
public class NpamException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int reasonCode;

    public NpamException(int reasonCode, String message, Throwable cause) {
        // Without a message, the code itself becomes the message in eight hex digits; for example,
        // reason code 255 gives "reasonCode=0x000000ff".
        super((message != null) ? message : String.format("reasonCode=0x%08x", reasonCode), cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * The CODE_NW_* detail of a network failure, to be put under a *_NW_MASK.
     */
    protected static int networkDetail(Throwable cause) {
        // Subclasses are tested before their parents: ConnectionPoolTimeoutException before
        // ConnectTimeoutException, and the specific SSL exceptions before SSLException. In any
        // other order, the narrower detail would never be chosen.
        if (cause instanceof ConnectionPoolTimeoutException) {
            return CommonReasonCode.CODE_NW_T_CONNECTION_POOL_TIMEOUT;
        } else if (cause instanceof ConnectTimeoutException || cause instanceof SocketTimeoutException) {
            return CommonReasonCode.CODE_NW_T_CONNECTION_TIMEOUT;
        } else if (cause instanceof NoRouteToHostException) {
            return CommonReasonCode.CODE_NW_T_NO_ROUTE_TO_HOST;
        } else if (cause instanceof ConnectException) {
            return CommonReasonCode.CODE_NW_T_CONNECT;
        } else if (cause instanceof NoHttpResponseException) {
            return CommonReasonCode.CODE_NW_T_NO_HTTP_RESPONSE;
        } else if (cause instanceof SSLHandshakeException) {
            return CommonReasonCode.CODE_NW_S_SSL_HANDSHAKE;
        } else if (cause instanceof SSLKeyException) {
            return CommonReasonCode.CODE_NW_S_SSL_KEY;
        } else if (cause instanceof SSLPeerUnverifiedException) {
            return CommonReasonCode.CODE_NW_S_SSL_PEER_UNVERIFIED;
        } else if (cause instanceof SSLProtocolException) {
            return CommonReasonCode.CODE_NW_S_SSL_PROTOCOL;
        } else if (cause instanceof SSLException) {
            return CommonReasonCode.CODE_NW_S_SSL;
        }
        // Any other cause, and a null one, falls through to the unknown network detail.
        return CommonReasonCode.CODE_NW_UNKNOWN;
    }
}
