package com.draratro.snei.np.android.sso.share.authgw;

import android.text.TextUtils;
import android.util.Base64;

import com.draratro.snei.np.android.sso.share.authgw.lib.AuthGatewayException;
import com.draratro.snei.np.android.sso.share.authgw.lib.GatewayServerException;
import com.draratro.snei.np.android.sso.share.authgw.lib.HttpResponseException;
import com.draratro.snei.np.android.sso.share.authgw.lib.ReasonCode;
import com.draratro.snei.np.android.sso.share.authgw.lib.TicketRequest;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamAuthGatewayException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamAuthGatewayNetworkException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamAuthGatewayProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamAuthGatewayServerException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamInternalException;

import java.io.IOException;

/**
 * Fetches tickets from the NP auth gateway and converts its failures into
 * Npam exceptions.
 */
public class AuthGatewayUtils {

    // Used when no ticket version is given
    public static final String DEFAULT_TICKET_VERSION = "3.0";

    /**
     * Fetch a new ticket
     * 
     * @param npenv
     *            domain
     * @param duid
     *            the device id
     * @param accessToken
     *            the current access token
     * @param npServiceEntity
     *            the service entity id for this service
     * @param npTitleId
     *            the service id
     * @param version
     *            the ticket version; if empty, the default version is used
     * @param acceptLanguages
     *            the value sent as Accept-Language
     * @return the ticket, Base64 encoded
     * @throws NpamAuthGatewayException
     */
    public static String getTicket(String npenv, String duid,
            String accessToken, String npServiceEntity, String npTitleId,
            String version, String acceptLanguages)
            throws NpamAuthGatewayException
    {

        // Null and "" both fall back to the default, so the request always carries a version
        // header and setRequestParams never throws for a missing version from this path.
        if (TextUtils.isEmpty(version)) {
            version = DEFAULT_TICKET_VERSION;
        }

        // timeouts are 90 seconds
        TicketRequest ticketReq = new TicketRequest(npenv, 90000, 90000, acceptLanguages, version);
        // Every failure from building or sending the request, checked or not, is funnelled through
        // toNpamException, so callers only ever see an NpamAuthGatewayException or an
        // NpamInternalException.
        try {
            ticketReq.setRequestParams(accessToken, duid, npTitleId,
                    npServiceEntity);
            ticketReq.fetchTicket();
        } catch (Exception e) {
            throw toNpamException(e);
        }
        // A successful fetch with an empty body still gives an empty Base64 string; the result
        // uses Base64.DEFAULT, so it may contain line breaks.
        return Base64.encodeToString(ticketReq.getTicket(), Base64.DEFAULT);
    }

    /**
     * Order matters: Npam exceptions pass through unchanged, and the IOException check must come
     * before the gateway exception types so I/O errors map to network failures.
     */
    private static NpamAuthGatewayException toNpamException(Exception e) {
        NpamAuthGatewayException npamException;
        if (e instanceof NpamAuthGatewayException) {
            npamException = (NpamAuthGatewayException) e;
        } else if (e instanceof IOException) {
            npamException = new NpamAuthGatewayNetworkException(e);
        } else if (e instanceof AuthGatewayException) {
            // AuthGatewayException wraps the I/O failure from execute, so its cause is unwrapped
            // here; a version failure has no cause, so the cause passed is null.
            npamException = new NpamAuthGatewayNetworkException(e.getCause());
        } else if (e instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) e).getErrorCode();
            npamException = new NpamAuthGatewayProtocolException(statusCode, CommonReasonCode.CODE_PR_INVALID_RESPONSE);
        } else if (e instanceof GatewayServerException) {
            // Masking keeps only the low byte, so the ILLEGALHEADER code -2 becomes 254 and
            // UNKNOWN -1 becomes 255, while the message still comes from the unmasked reason.
            int errorCode = ((GatewayServerException) e).getErrorCode() & 0xFF;
            String message = ((GatewayServerException) e).getReason()
                    .getMessage();
            npamException = new NpamAuthGatewayServerException(errorCode,
                    message);
        } else {
            // Unrecognised exceptions are thrown from here instead of returned, so getTicket
            // throws NpamInternalException with code 255.
            throw new NpamInternalException(CommonReasonCode.CODE_INTERNAL_UNKNOWN, e);
        }
        return npamException;
    }
}
