/*
 * Base for gateway POST calls: a subclass must call initClient and initPost before execute, then
 * fill post with its entity and headers. execute sends post and returns the body only for a 200
 * reply whose status header, named by the subclass, starts with "OK". A non-200 status becomes
 * HttpResponseException, a failing or missing status header becomes GatewayServerException, and an
 * IOException becomes AuthGatewayException. client and post are per-instance state reused by
 * execute.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class GatewayRequest {

    // client object
    private HttpClient client = null;

    // request post object
    protected HttpPost post = null;

    // logger
    private Log logger = null;

    /**
     * Null params gives a client with default settings; otherwise the timeouts in params apply to
     * every call.
     */
    protected void initClient(HttpParams params) {
        if (params != null) {
            client = new DefaultHttpClient(params);
        } else {
            client = new DefaultHttpClient();
        }

    }

    protected void initPost(String url) {
        post = new HttpPost(url);
    }

    protected abstract String getStatusHeaderName();

    /**
     * execute post
     * 
     * @param disconnectImmediate
     *            shut the connection manager down afterwards
     * @return the response body
     * @throws GatewayServerException
     * @throws HttpResponseException
     * @throws AuthGatewayException
     */
    protected byte[] execute(boolean disconnectImmediate)
            throws GatewayServerException, HttpResponseException,
            AuthGatewayException {
        byte[] response = null;
        try {
            log("Access target host:" + post.getURI());
            HttpResponse httpResponse = client.execute(post);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // dump HTTP headers
                for (Header h : post.getAllHeaders())
                    log("Request Header " + h.getName() + ":" + h.getValue());
                for (Header h : httpResponse.getAllHeaders())
                    log("Response Header " + h.getName() + ":" + h.getValue());

                // check ticket result
                Header retStatus = httpResponse
                        .getLastHeader(getStatusHeaderName());
                // A 200 reply without the status header is reported with the local code -2,
                // REASON_CODE_ILLEGALHEADER.
                if (retStatus == null) {
                    throw new GatewayServerException(
                            ReasonCode.REASON_CODE_ILLEGALHEADER.getCode());
                }
                String retStatusValue = retStatus.getValue();
                if (retStatusValue != null && !retStatusValue.startsWith("OK")) {
                    // -1 remains when the value has no "reason" or it fails to parse, and it
                    // resolves to REASON_CODE_UNKNOWN.
                    int reasonCodeInt = -1;
                    if (retStatusValue.contains("reason")) {
                        try {
                            // The greedy pattern drops everything up to the last "reason=" and
                            // reads the rest as hex, so "x reason=21" gives 0x21 = 33,
                            // REASON_CODE_21; trailing text makes parsing fail.
                            reasonCodeInt = Integer.parseInt(retStatusValue
                                    .replaceFirst("^.*reason=", ""), 16);
                        } catch (NumberFormatException e) {
                            log("reason code parse error:" + retStatusValue
                                    + ":" + e.getMessage());
                        } catch (NullPointerException e) {
                            log("reason code parse error:" + retStatusValue
                                    + ":" + e.getMessage());
                        }
                    }
                    throw new GatewayServerException(reasonCodeInt);
                }

                // The body is read only after the status check passes.
                response = EntityUtils.toByteArray(httpResponse.getEntity());
            } else {
                throw new HttpResponseException("HTTPSTATUS", httpResponse
                        .getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            log("I/O Exception." + e.getMessage());
            // Connect and read timeouts set through the client params arrive here as IOExceptions
            // too.
            throw new AuthGatewayException(e);
        } finally {
            // client shutdown
            if (disconnectImmediate) {
                // Runs whether execute returned or threw, shutting down the client's connection
                // manager and its connections.
                client.getConnectionManager().shutdown();
            }
        }
        return response;
    }

    private void log(String msg) {
        if (logger != null)
            logger.debug(msg);
    }
}
