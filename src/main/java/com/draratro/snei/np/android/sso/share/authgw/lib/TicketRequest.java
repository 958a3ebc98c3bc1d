package com.draratro.snei.np.android.sso.share.authgw.lib;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TicketRequest extends GatewayRequest {

    // request members
    private String version = null;
    /**
     * Sent as the User-Agent header on every ticket request.
     */
    private String userAgent = "NP Client Lib/4.0.0";

    // response member
    private byte[] response = null;

    // other member
    private String acceptLanguage = null;

    /**
     * Ticket request
     * 
     * @param domain
     *            NP environment, part of the auth host name
     * @param connPersistent
     *            not used
     * @param connectTimeout
     * @param readTimeout
     * @param acceptLanguage
     *            acceptLanguage
     * @param version
     *            version
     */

    public TicketRequest(String domain, boolean connPersistent,
            int connectTimeout, int readTimeout, String acceptLanguage,
            String version) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        super.initClient(params);
        super.initPost(AppEnvironment.getServerUrl("https://auth." + domain
                + ".ac.playstation.net", "/nav/auth_token"));
        this.acceptLanguage = acceptLanguage;
        this.version = version;
    }

    /**
     * Ticket request(Default connection persistent parameter)
     * 
     * @param domain
     *            NP environment, part of the auth host name
     * @param connectTimeout
     * @param readTimeout
     * @param acceptLanguage
     *            acceptLanguage
     * @param version
     *            version
     */
    public TicketRequest(String domain, 
            int connectTimeout, int readTimeout, String acceptLanguage,
            String version) {
        // The persistence flag is ignored by the main constructor, so false here has no effect.
        this(domain, false, connectTimeout, readTimeout, acceptLanguage, version);
    }

    /**
     * request parameter setting
     * 
     * @param accessToken
     *            Access Token
     * @param deviceId
     *            Device Id
     * @param serviceId
     *            Service Id
     * @param serviceEntity
     *            Service Entity
     * @throws UnsupportedEncodingException
     * @throws AuthGatewayException
     */
    public void setRequestParams(String accessToken, String deviceId,
            String serviceId, String serviceEntity)
            throws UnsupportedEncodingException, AuthGatewayException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("deviceid", deviceId));
        params.add(new BasicNameValuePair("serviceid", serviceId));
        params.add(new BasicNameValuePair("serviceentity", serviceEntity));
        params.add(new BasicNameValuePair("first", "true"));

        // Replaces any earlier entity, so calling this again overwrites the previous parameters
        // rather than adding to them.
        super.post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        super.post.setHeader("Content-Type", "application/x-www-form-urlencoded");

        if (acceptLanguage != null) {
            super.post.setHeader("Accept-Language", acceptLanguage);
        }
        // The entity and earlier headers are already set when this throws, but no request is sent
        // because the caller aborts.
        if (version != null) {
            super.post.setHeader(getVersionHeaderName(), version);
        } else {
            throw new AuthGatewayException("VERSION is null");
        }
        super.post.setHeader("User-Agent", userAgent);
    }

    /**
     * Ticket fetch
     * 
     * @throws GatewayServerException
     * @throws HttpResponseException
     * @throws AuthGatewayException
     */
    public void fetchTicket() throws GatewayServerException,
            HttpResponseException, AuthGatewayException {
        // Passing true shuts the connection manager down after the call, so a TicketRequest can
        // fetch only once.
        this.response = super.execute(true);
    }

    /**
     * Return ticket
     * 
     * @return ticket
     */
    public byte[] getTicket() {
        // Returns a copy so callers cannot change the stored bytes; null if fetchTicket has not
        // succeeded.
        return this.response == null ? null : this.response.clone();
    }

    @Override
    protected String getStatusHeaderName() {
        return "X-NP-Status";
    }

    protected String getVersionHeaderName() {
        return "X-NP-Version";
    }
}
