package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilNpConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user's account from the account server of the NP environment:
 * GET ACCOUNT_PATH with the access token answers {"accountId":..., "onlineId":...}; an error
 * answers its HTTP status and a body {"error":{"code":...}}.
 */
public class CompanionUtilAccountClient {
	static final String ACCOUNT_PATH = "/v1/users/me/account";

	private final String mUrl;

	public CompanionUtilAccountClient(String npName) {
		mUrl = CompanionUtilNpConfig.getServerUrl(npName, "account") + ACCOUNT_PATH;
	}

	/**
	 * @throws CompanionUtilHttpResponseLoginException on an error answer
	 * @throws IOException when the server can't be reached or the answer can't be read
	 */
	public CompanionUtilAccount getAccount(String accessToken) throws IOException {
		HttpGet request = new HttpGet(mUrl);
		request.addHeader("Authorization", "Bearer " + accessToken);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			return client.execute(request, new ResponseHandler<CompanionUtilAccount>() {
				@Override
				public CompanionUtilAccount handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					try {
						if (statusCode / 100 != 2) {
							int errorCode = 0;
							try {
								errorCode = Integer.parseInt(new JSONObject(body).getJSONObject("error").getString("code"));
							} catch (JSONException | NumberFormatException e) {
								errorCode = 0;
							}
							throw new CompanionUtilHttpResponseLoginException(statusCode, errorCode,
									"unexpected response: " + response.getStatusLine());
						}
						JSONObject json = new JSONObject(body);
						CompanionUtilAccount account = new CompanionUtilAccount();
						account.mAccountId = json.getString("accountId");
						account.mOnlineId = json.getString("onlineId");
						return account;
					} catch (JSONException e) {
						throw new ClientProtocolException("bad account answer: " + e.getMessage());
					}
				}
			});
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
