package com.ralverio.companionutil;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;

/**
 * The NP environment of the server set in the initial info: the name the SSO library and the
 * web clients are set to, and the web servers' addresses.
 */
public class CompanionUtilNpConfig {
	/** Environment of server 0 (production). */
	static final String NP_NAME_PRODUCTION = "np";
	/** Environment of server 1 (development), the SSO library's default. */
	static final String NP_NAME_DEVELOPMENT = "e1-np";

	public CompanionUtilNpConfig() {
	}

	public String getNpName(Context context) {
		return CompanionUtilStoreInitialInfo.getInstance().getServer() == 1 ? NP_NAME_DEVELOPMENT : NP_NAME_PRODUCTION;
	}

	/**
	 * The root URL of a web server ("account", "baseurl") in the environment. The hosts of the PSN
	 * servers are not in the code: these are placeholders. The SSO library's server URL setting
	 * (AppEnvironment.SERVER_URL_PROPERTY), when set, stands for all of them, as for sign-in.
	 */
	public static String getServerUrl(String npName, String server) {
		return AppEnvironment.getServerUrl("https://" + server + "." + npName + ".invalid", "");
	}
}
