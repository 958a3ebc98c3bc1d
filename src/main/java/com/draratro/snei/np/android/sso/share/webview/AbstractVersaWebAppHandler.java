/*
 * Routes URLs a WebView is about to load: a URL that matches the configured redirect target, or is
 * https on an allowlisted host, goes to onHandleUri, and anything else goes to the subclass's
 * onOutboundUri. Inside the allowed set, a redirect is passed to onRedirect, and a step from the
 * account-creation page to the EULA page on the same account host is replaced by a Korean-locale
 * account-creation URL sent to onExternalBrowserUri. The request URI supplies the service entity
 * for that URL and the redirect URI defines which URLs count as the redirect; both are fixed at
 * construction. Subclasses supply the three abstract callbacks.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AbstractVersaWebAppHandler {
	private static final String tag = AbstractVersaWebAppHandler.class
			.getSimpleName();
	/**
	 * Accepts only https URIs whose authority fully matches one of these host patterns. Each
	 * pattern allows zero or more extra dot-separated labels between the prefix and the domain,
	 * e.g. "account.foo.ralverio.com".
	 */
	private static UriValidator uriValidator = new UriValidator() {
		private final List<Pattern> patterns = new ArrayList<Pattern>();
		{
			patterns.add(Pattern
					.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern
					.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern
					.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			/* Korea */
			patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
		}

		@Override
		public boolean validate(Uri uri) {
			if (uri == null) {
				return false;
			}

			// Only https passes; http, or the null scheme of a relative URL, returns false.
			String scheme = uri.getScheme();
			if (!"https".equals(scheme)) {
				return false;
			}

			// getAuthority includes any user info and port, so e.g. an allowlisted host followed
			// by :443 fails the anchored patterns.
			String host = uri.getAuthority();
			if (TextUtils.isEmpty(host)) {
				return false;
			}

			boolean valid = false;
			for (Pattern pattern : patterns) {
				if (pattern.matcher(host).matches()) {
					valid = true;
					break;
				}
			}
			return valid;
		}
	};

	/**
	 * Holds only its compiled patterns, so one instance is shared by all handlers.
	 */
	private static final AccountUriMatcher accountUriMatcher = new AccountUriMatcher();

	private final Uri requestUri;
	private final Uri redirectUri;

	/**
	 * A null redirectUri means no URI counts as the redirect; a null requestUri yields an empty
	 * service entity.
	 */
	public AbstractVersaWebAppHandler(Uri requestUri, Uri redirectUri) {
		super();
		this.requestUri = requestUri;
		this.redirectUri = redirectUri;
	}

	/**
	 * Uses the same check as navigation dispatch, so a subclass override of onValidateUri also
	 * changes this result.
	 */
	public boolean validateUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			NpLog.debug(tag, "url is null or empty.");
			return false;
		}

		Uri uri = Uri.parse(url);
		return onValidateUri(uri);
	}

	/**
	 * Returns whether a callback consumed the URL; a null WebView or an empty url is never handled
	 * and reaches no callback.
	 */
	public boolean dispatchShouldOverrideUrlLoading(WebView webView, String url) {
		boolean handled = false;

		if (webView == null) {
			NpLog.debug(tag, "WebView is null.");
			return false;
		}

		if (TextUtils.isEmpty(url)) {
			NpLog.debug(tag, "url is null or empty.");
			return false;
		}

		Uri uri = Uri.parse(url);
		// A URL failing validation goes to the subclass to deal with outside this flow; a valid
		// one may still come back unhandled from onHandleUri.
		if (!onValidateUri(uri)) {
			handled = onOutboundUri(webView, uri);
			NpLog.trace(tag, "handled=%b, outboundUri=%s", handled, uri);
		} else {
			handled = onHandleUri(webView, uri);
			NpLog.trace(tag, "handled=%b, inboundUri=%s", handled, uri);
		}

		return handled;
	}

	protected boolean onValidateUri(Uri uri) {
		// The redirect check runs first, so the redirect target passes without https or an
		// allowlisted host, e.g. a custom-scheme callback.
		if (isRedirectUri(uri)) {
			return true;
		}
		return uriValidator.validate(uri);
	}

	protected boolean onHandleUri(WebView webView, Uri uri) {
		boolean handled = false;
		// Redirect is tested before the account-flow rule; an allowed URI that matches neither
		// returns false.
		if (isRedirectUri(uri)) {
			onRedirect(webView, uri);
			handled = true;
		} else if (isAccountFlowUri(webView, uri)) {
			handleCreateKoreaAccountUri(webView, uri);
			handled = true;
		}
		return handled;
	}

	protected abstract void onRedirect(WebView webView, Uri uri);

	/** Whether the URI has the redirect URI's scheme, authority and path. */
	private boolean isRedirectUri(Uri uri) {
		return (redirectUri != null)
				&& (uri.getScheme().equals(redirectUri.getScheme()))
				&& (uri.getAuthority().equals(redirectUri.getAuthority()))
				&& (uri.getPath().equals(redirectUri.getPath()));
	}

	protected abstract void onExternalBrowserUri(WebView webView, Uri uri);

	protected abstract boolean onOutboundUri(WebView webView, Uri uri);

	/**
	 * Keeps the scheme and authority of uri but swaps in a fixed path and replaces the whole query
	 * with request_locale=ko_KR and the service entity from the request URI, which may be empty.
	 */
	protected void handleCreateKoreaAccountUri(WebView webView, Uri uri) {
		Uri.Builder uriBuilder = uri.buildUpon();

		uriBuilder.path("liquid/reg/account/create-account!input.action");
		uriBuilder.clearQuery();
		uriBuilder.appendQueryParameter("request_locale",
				Locale.KOREA.toString());
		uriBuilder.appendQueryParameter("service-entity", getServiceEntity());

		Uri openUri = uriBuilder.build();
		onExternalBrowserUri(webView, openUri);
	}

	private boolean isAccountFlowUri(WebView webView, Uri uri) {
		// The WebView's current URL stands for the page being left; with none, the account-flow
		// rule cannot apply.
		String url = webView.getUrl();
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Uri currentUri = Uri.parse(url);
		return accountUriMatcher.matches(currentUri, uri);
	}

	private static final class AccountUriMatcher {
		private final List<Pattern> patterns = new ArrayList<Pattern>();
		{
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern
					.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
		}

		private AccountUriMatcher() {
		}

		/**
		 * True only when both URIs are https on the exact same authority, that authority matches
		 * an account host pattern, and the navigation goes from the create-account page path to
		 * the multi-part EULA page path.
		 */
		public boolean matches(Uri currentUri, Uri newUri) {
			if (currentUri == null || newUri == null) {
				return false;
			}

			String currentScheme = currentUri.getScheme();
			String schemeNew = newUri.getScheme();
			if (!"https".equals(currentScheme) || !"https".equals(schemeNew)) {
				return false;
			}

			String currentHost = currentUri.getAuthority();
			if (TextUtils.isEmpty(currentHost)) {
				return false;
			}

			String hostNew = newUri.getAuthority();
			// Comparing the whole authority requires the same host and port; a null hostNew simply
			// fails equals.
			if (!currentHost.equals(hostNew)) {
				return false;
			}

			String currentPath = currentUri.getPath();
			String pathNew = newUri.getPath();
			boolean matched = false;
			for (Pattern pattern : patterns) {
				if (pattern.matcher(currentHost).matches()) {
					if ("/external/create-account!input.action"
							.equals(currentPath)
							&& "/external/multi-part-eula!input.action"
									.equals(pathNew)) {
						matched = true;
						break;
					}
				}
			}
			return matched;
		}

	}

	/**
	 * Returns the text after "urn:service-entity:" in the request's service_entity query value,
	 * e.g. urn:service-entity:abc gives abc; any missing or mismatched part gives the empty string
	 * rather than null.
	 */
	private String getServiceEntity() {
		if (requestUri == null) {
			return "";
		}

		String uriServiceEntity = requestUri.getQueryParameter("service_entity");
		if (TextUtils.isEmpty(uriServiceEntity)) {
			return "";
		}

		Uri serviceUri = Uri.parse(uriServiceEntity);
		String scheme = serviceUri.getScheme();
		if (!"urn".equals(scheme)) {
			return "";
		}

		String urn = serviceUri.getSchemeSpecificPart();
		if (TextUtils.isEmpty(urn)) {
			return "";
		}

		// Splits the namespace id at the first colon, so any later colons stay in the returned
		// value.
		int pos = urn.indexOf(":");
		if (pos < 0) {
			return "";
		}

		String nid = urn.substring(0, pos);
		if (!"service-entity".equals(nid)) {
			return "";
		}

		pos += 1;
		return urn.substring(pos);
	}

	private interface UriValidator {
		boolean validate(Uri uri);
	}
}
