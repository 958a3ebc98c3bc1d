package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the base URL of a web API group on the base URL server of the NP environment:
 * GET BASE_URL_PATH + npServiceId with the access token answers {"url":...}; 404 means there is
 * none; another error answers its HTTP status and a body {"error":{"code":...}}.
 */
public class CompanionUtilBaseUrlClient {
	static final String BASE_URL_PATH = "/v1/baseUrls/";

	private static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE = 0x82000000;
	private static final int ERROR_CODE_BY_HTTP_STATUS_CODE_BASE = 0x82F00000;
	private static final int ERROR_INVALID_HTTP_STATUS_CODE = 0x82FFFFFF;

	private final String mUrl;

	public CompanionUtilBaseUrlClient(String npName) {
		mUrl = CompanionUtilNpConfig.getServerUrl(npName, "baseurl") + BASE_URL_PATH;
	}

	/**
	 * Sends the lookup with the given client and request (so it can be aborted).
	 *
	 * @return the base URL, or null when the group has none
	 * @throws CompanionUtilWebApiException on an error answer
	 */
	public CompanionUtilBaseUrl getBaseUrl(HttpClient client, HttpGet request, String accessToken, String npServiceId)
			throws CompanionUtilWebApiException, ClientProtocolException, IOException {
		request.setURI(URI.create(mUrl + npServiceId));
		request.addHeader("Authorization", "Bearer " + accessToken);
		return client.execute(request, new ResponseHandler<CompanionUtilBaseUrl>() {
			@Override
			public CompanionUtilBaseUrl handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int statusCode = response.getStatusLine().getStatusCode();
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if (statusCode == 404) {
					return null;
				}
				try {
					if (statusCode / 100 == 2) {
						CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
						baseUrl.url = new JSONObject(body).getString("url");
						return baseUrl;
					}
				} catch (JSONException e) {
					throw new ClientProtocolException("bad base url answer: " + e.getMessage());
				}
				Header next = response.getFirstHeader("X-RateLimit-Next-Available");
				String option = next == null ? null : next.getValue();
				int error;
				if (statusCode < 100 || statusCode > 599) {
					error = ERROR_INVALID_HTTP_STATUS_CODE;
				} else {
					try {
						error = ERROR_CODE_BY_SERVER_ERROR_CODE_BASE
								+ Integer.parseInt(new JSONObject(body).getJSONObject("error").getString("code"));
					} catch (JSONException | NumberFormatException e) {
						error = ERROR_CODE_BY_HTTP_STATUS_CODE_BASE + statusCode;
					}
				}
				throw new CompanionUtilWebApiException("unexpected response: " + response.getStatusLine(), error, option);
			}
		});
	}
}
