/*
 * Builds the Versa page URLs that a browser opens and performs the token, refresh and check-token
 * POSTs, turning each answer into an OAuthToken or VersaCheckTokenData. Every POST goes through
 * post, which uses a fresh HTTP client with 90-second timeouts, hands the JSON body to
 * OAuthResponseParserUtils.verify, and requires status 200. Failures reach the caller as
 * VersaException subclasses: a network failure as the base class, an error body as a server or
 * protocol exception, and an unreadable or incomplete body as a protocol exception. The authorize
 * page and the token request each take caller extras from their own sub-bundle of the option's
 * query extras.
 */
package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthEntityBuilder;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthJsonParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriBuilder;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.util.BundleUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The Versa OAuth server of an NP environment: the authorize and sign-out pages (opened in a
 * browser or the WebView, whose allowlist accepts the host) and the token and check-token
 * requests, which go where AppEnvironment says. As for the auth gateway (TicketRequest), the
 * environment is a label of the host.
 */
public class VersaUtils {

    private static final String BASE_URL = "https://auth.api.%s.playstation.com";
    /**
     * Used for both connecting and waiting on the socket, so each of those steps may take up to 90
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 90000;

    /**
     * The environment name fills the single %s of the host template.
     */
    private static String baseUrl(String env) {
        return String.format(BASE_URL, env);
    }

    public static Uri createAuthorizationUri(String env, String responseType, OAuthClientInfo clientInfo,
            VersaOAuthClientOption option, String state) {
        return authorizeUriBuilder(env, responseType, clientInfo, option, state).build();
    }

    /**
     * Same parameters as the authorize page, plus prompt appended after the caller's extras.
     */
    public static Uri createSignInAsAnotherUserUri(String env, String prompt, String responseType,
            OAuthClientInfo clientInfo, VersaOAuthClientOption option, String state) {
        return authorizeUriBuilder(env, responseType, clientInfo, option, state)
                .appendQueryParameter("prompt", prompt).build();
    }

    public static Uri createSignOutUri(String env, OAuthClientInfo clientInfo, VersaOAuthClientOption option,
            String state) {
        // The sign-out page takes no scope, service entity or caller extras: only client,
        // redirect, state and device id.
        return OAuthUriBuilder.parse(baseUrl(env) + "/oauth/logout")
                .appendClientId(clientInfo.getClientId())
                .appendRedirectUri(clientInfo.getRedirectUriString())
                .appendState(state)
                .appendQueryParameter("duid", option.getDuid())
                .build();
    }

    private static OAuthUriBuilder authorizeUriBuilder(String env, String responseType, OAuthClientInfo clientInfo,
            VersaOAuthClientOption option, String state) {
        OAuthUriBuilder builder = OAuthUriBuilder.parse(baseUrl(env) + "/oauth/authorize")
                .appendResponseType(responseType)
                .appendClientId(clientInfo.getClientId())
                .appendRedirectUri(clientInfo.getRedirectUriString())
                .appendScope(clientInfo.getScope())
                .appendState(state)
                .appendQueryParameter("service_entity", option.getServiceEntity())
                .appendQueryParameter("duid", option.getDuid());
        // Caller extras from sub-bundle "3OC" are appended after the fixed parameters.
        return builder.appendQueryParameters(BundleUtils.bundle2Map(extras(option, "3OC")));
    }

    public static OAuthToken retrieveTokenByRefreshToken(String env, OAuthClientInfo clientInfo,
            VersaOAuthClientOption option, String duid, String refreshToken) throws VersaException {
        // Both token requests take duid from the argument, not from option.
        return requestToken(env, tokenEntity(clientInfo, option, duid).appendGrantType("refresh_token")
                .appendRefreshToken(refreshToken));
    }

    public static OAuthToken retrieveTokenByGrantCode(String env, OAuthClientInfo clientInfo,
            VersaOAuthClientOption option, String duid, String code) throws VersaException {
        return requestToken(env, tokenEntity(clientInfo, option, duid).appendGrantType("authorization_code")
                .appendCode(code));
    }

    /**
     * The account of the token: its "name" and the SHA-256 (hex) of its "account_id".
     */
    public static VersaCheckTokenData verifyAccessToken(String env, OAuthClientInfo clientInfo, String accessToken)
            throws NoSuchAlgorithmException, VersaException {
        // The check request sends only the client credentials and the token: no redirect, scope or
        // device id.
        OAuthEntityBuilder entity = new OAuthEntityBuilder()
                .appendClientId(clientInfo.getClientId())
                .appendClientSecret(clientInfo.getClientSecret())
                .append("token", accessToken);
        OAuthJsonParser parser = post(AppEnvironment.getServerUrl(baseUrl(env), "/oauth/token/check"), entity);
        // The digest is created before the answer is read, so a platform without SHA-256 throws
        // NoSuchAlgorithmException rather than a VersaException.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        try {
            VersaCheckTokenData data = new VersaCheckTokenData();
            data.name = parser.get("name");
            StringBuilder digest = new StringBuilder();
            // Hashes the UTF-8 bytes of account_id. The 32-byte SHA-256 becomes 64 lower-case hex
            // characters, and the raw id is not kept.
            for (byte b : sha256.digest(parser.<String>get("account_id").getBytes(Charset.forName("UTF-8")))) {
                digest.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            data.digest = digest.toString();
            return data;
        } catch (OAuthResponseParserException | ClassCastException e) {
            // post returns only on status 200, hence the fixed status here. A missing field, or
            // one of the wrong type, is reported as invalid data.
            throw new VersaProtocolException(200, CommonReasonCode.CODE_PR_INVALID_DATA, e);
        }
    }

    /**
     * Form shared by both grant types; caller extras come from sub-bundle "k0m".
     */
    private static OAuthEntityBuilder tokenEntity(OAuthClientInfo clientInfo, VersaOAuthClientOption option,
            String duid) {
        return new OAuthEntityBuilder()
                .appendClientId(clientInfo.getClientId())
                .appendClientSecret(clientInfo.getClientSecret())
                .appendRedirectUri(clientInfo.getRedirectUriString())
                .appendScope(clientInfo.getScope())
                .appendServiceEntity(option.getServiceEntity())
                .append("duid", duid)
                .appendAll(BundleUtils.bundle2Map(extras(option, "k0m")));
    }

    private static OAuthToken requestToken(String env, OAuthEntityBuilder entity) throws VersaException {
        OAuthJsonParser parser = post(AppEnvironment.getServerUrl(baseUrl(env), "/oauth/token"), entity);
        try {
            OAuthToken token = new OAuthToken();
            token.accessToken = parser.getAccessToken();
            token.tokenType = parser.getTokenType();
            // scope is optional and stays null when absent.
            token.scope = parser.opt("scope", null);
            token.expiresIn = parser.getExpiresIn();
            // Converts the relative lifetime to an absolute time in milliseconds; the long literal
            // keeps the product in long arithmetic. For example, expiresIn 3600 gives now plus
            // 3,600,000.
            token.expiresAbsolute = System.currentTimeMillis() + token.expiresIn * 1000L;
            // The refresh and id tokens are optional and stay null when absent.
            token.refreshToken = parser.optRefreshToken(null);
            token.idToken = parser.optIdToken(null);
            return token;
        } catch (OAuthResponseParserException | ClassCastException e) {
            throw new VersaProtocolException(200, CommonReasonCode.CODE_PR_INVALID_DATA, e);
        }
    }

    /**
     * Posts the form and reads the JSON answer; an error answer is thrown as its VersaException.
     */
    private static OAuthJsonParser post(String url, OAuthEntityBuilder entity) throws VersaException {
        // Each call makes a new client, shut down in finally so its connections are released on
        // success and on every exception.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
        try {
            HttpPost request = new HttpPost(url);
            request.setEntity(entity.build("UTF-8"));
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // A response without an entity is parsed as an empty body.
            String body = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            OAuthJsonParser parser;
            try {
                parser = new OAuthJsonParser(body);
            } catch (OAuthResponseParserException e) {
                // A body that is not JSON is an invalid response, and the real status is kept.
                throw new VersaProtocolException(status, CommonReasonCode.CODE_PR_INVALID_RESPONSE, e);
            }
            // The error check comes before the status check. An error body on any status becomes a
            // server or protocol exception carrying the server's fields. Only a non-200 answer
            // with no error field reaches the generic invalid response.
            OAuthResponseParserUtils.verify(parser, status);
            if (status != 200) {
                throw new VersaProtocolException(status, CommonReasonCode.CODE_PR_INVALID_RESPONSE);
            }
            return parser;
        } catch (IOException e) {
            // I/O failures, including timeouts and SSL failures, become a VersaException with a
            // network reason code. The protocol exceptions above are not IOExceptions, so they
            // pass through unchanged.
            throw new VersaException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Null when there are no query extras or no sub-bundle under that key.
     */
    private static Bundle extras(VersaOAuthClientOption option, String key) {
        return (option.getQueryExtras() != null) ? option.getQueryExtras().getBundle(key) : null;
    }
}
