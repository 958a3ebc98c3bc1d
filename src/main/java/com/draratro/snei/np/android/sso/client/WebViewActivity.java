/*
 * Hosts a sign-in web page in a WebView and reports exactly one result bundle, either success or
 * error, to BrowserResponseRegistry. onCreate reads the request and redirect URIs from saved state
 * or intent extras. A subclass then calls setupWebView with its view id, followed by startWebView.
 * Each navigation passes through SignInWebViewClient to VersaWebAppHandler, which finishes on the
 * redirect URI, forwards browser URIs, or asks onOutboundUri. The callbackSent flag makes the
 * first response win, so the later USER_CANCELED from finish or onDestroy is dropped.
 */
package com.draratro.snei.np.android.sso.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.registry.BrowserResponseRegistry;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler;

public abstract class WebViewActivity extends Activity {

    /**
     * These keys are prefixed with the canonical class name, so they do not collide with keys that
     * subclasses or the platform put in the same saved-state bundle.
     */
    private static final String WEB_VIEW_STATE_KEY = WebViewActivity.class.getCanonicalName() + ".xkm";
    private static final String REQUEST_URI_KEY = WebViewActivity.class.getCanonicalName() + ".y8K";
    private static final String REDIRECT_URI_KEY = WebViewActivity.class.getCanonicalName() + ".iN3";

    /**
     * Stays null until readRequestParams succeeds; isReadyToLoad treats null as not ready.
     */
    private Uri requestUri = null;
    private Uri redirectUri = null;
    private WebView webView = null;
    /**
     * Holds restored WebView state until startWebView uses it once. It is then cleared, so a later
     * start loads the request URI instead.
     */
    private Bundle savedWebViewState = null;
    private VersaWebAppHandler versaWebAppHandler = null;
    /**
     * Set before any response is delivered and checked by both send paths, so the registry gets at
     * most one result per activity instance.
     */
    private boolean callbackSent = false;

    /**
     * Call this after onCreate and after the content view holding the id is set, because the view
     * is found with findViewById. If it fails, it throws IllegalArgumentException instead of
     * finishing with an error.
     */
    protected void setupWebView(int webViewViewId, SignInWebViewClient appWebViewClient,
            SignInWebChromeClient appWebChromeClient, Bundle savedInstanceState) {
        int result = configureWebView(webViewViewId, appWebViewClient, appWebChromeClient, savedInstanceState);
        if (result != 0)
            throw new IllegalArgumentException("Setup failed.");
    }

    protected void startWebView() {
        if (!isReadyToLoad())
            return;

        // Restored state wins over a fresh load, so recreation resumes the page the user was on.
        if (savedWebViewState != null) {
            webView.restoreState(savedWebViewState);
            savedWebViewState = null;
        } else {
            String url = requestUri.toString();
            // If the handler rejects the request URL, the outbound hook decides what happens. With
            // the default hook returning true, a rejected request URL finishes with
            // INTERNAL_UNKNOWN and never loads.
            boolean alreadyHandled = versaWebAppHandler.validateUrl(url) ? false : onOutboundUri(webView, requestUri);
            if (alreadyHandled) {
                NpLog.debug("WebView", "Already handled outbound URI was not loading in WebView. uri=%s",
                        new Object[] { url });
                finishWithError(CommonReasonCode.INTERNAL_UNKNOWN);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Uses the same guard as startWebView, so it does nothing after a response was sent or before
     * setup.
     */
    protected void reloadWebView() {
        if (!isReadyToLoad())
            return;
        webView.reload();
    }

    /**
     * Called for a URI that the Versa Web App Handler does not accept for
     * loading in the WebView.
     *
     * @param webView
     *            the WebView requesting to load the URI.
     * @param outboundUri
     *            the outbound URI.
     * @return {@code true} to mark the outbound URI as handled, so that it is
     *         not loaded in the WebView.
     */
    protected boolean onOutboundUri(WebView webView, Uri outboundUri) {
        // By default, every URI the handler rejects counts as handled and stays out of the
        // WebView.
        return true;
    }

    /**
     * Subclasses may override this; the default starts an ACTION_VIEW activity for the URI.
     */
    protected void onUriForWebBrowser(WebView webView, Uri browserUri) {
        openInBrowser(browserUri);
    }

    @Override
    public void finish() {
        // Every finish reports USER_CANCELED. Because sendErrorResponse ignores calls once
        // callbackSent is set, a result already sent by finishWithError or finishWithRedirect
        // stands.
        sendErrorResponse(CommonReasonCode.USER_CANCELED);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resetState returns 0 in every case, so only readRequestParams can end creation early
        // here.
        int error = resetState(savedInstanceState);
        if (error != 0) {
            finishWithError(error);
            return;
        }

        error = readRequestParams(savedInstanceState);
        if (error != 0) {
            finishWithError(error);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both URIs and the WebView state so readRequestParams can rebuild the activity from
        // this bundle without the intent extras.
        super.onSaveInstanceState(outState);
        if (requestUri != null)
            outState.putString(REQUEST_URI_KEY, requestUri.toString());
        if (redirectUri != null)
            outState.putString(REDIRECT_URI_KEY, redirectUri.toString());
        if (webView != null) {
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle(WEB_VIEW_STATE_KEY, webViewState);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a real finish reports cancellation; a destroy for recreation sends nothing, so the
        // new instance can still deliver the result.
        if (isFinishing())
            sendErrorResponse(CommonReasonCode.USER_CANCELED);
        super.onDestroy();
    }

    private int resetState(Bundle savedInstanceState) {
        callbackSent = false;
        return 0;
    }

    /**
     * Saved instance state takes priority over the intent extras. The method returns 0 on success
     * or INTERNAL_UNKNOWN, and the fields are assigned only after every check passes.
     */
    private int readRequestParams(Bundle savedInstanceState) {
        Bundle savedWebViewState = null;
        String requestUriString = null;
        String redirectUriString = null;
        if (savedInstanceState != null) {
            savedWebViewState = savedInstanceState.getBundle(WEB_VIEW_STATE_KEY);
            requestUriString = savedInstanceState.getString(REQUEST_URI_KEY);
            redirectUriString = savedInstanceState.getString(REDIRECT_URI_KEY);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                NpLog.debug("WebView", "Extras bundle is null.", new Object[0]);
                return CommonReasonCode.INTERNAL_UNKNOWN;
            }
            requestUriString = extras.getString("GnH");
            redirectUriString = extras.getString("jYf");
        }

        // The request URI is required, but the redirect URI below is optional.
        if (TextUtils.isEmpty(requestUriString)) {
            NpLog.debug("WebView", "requestUriString is null.", new Object[0]);
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        requestUri = Uri.parse(requestUriString);
        if (requestUri == null) {
            NpLog.debug("WebView", "Failed to parse. requestUriString=%s", new Object[] { requestUriString });
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        // An empty or missing redirect string gives the handler a null redirect URI.
        if (TextUtils.isEmpty(redirectUriString)) {
            redirectUri = null;
        } else {
            Uri parsedRedirectUri = Uri.parse(redirectUriString);
            if (parsedRedirectUri == null) {
                NpLog.debug("WebView", "Failed to parse. redirectUriString=%s", new Object[] { redirectUriString });
                return CommonReasonCode.INTERNAL_UNKNOWN;
            }
            redirectUri = parsedRedirectUri;
        }

        this.savedWebViewState = savedWebViewState;
        this.versaWebAppHandler = new VersaWebAppHandler(requestUri, redirectUri);
        return 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private int configureWebView(int webViewViewId, SignInWebViewClient appWebViewClient,
            SignInWebChromeClient appWebChromeClient, Bundle savedInstanceState) {
        View webViewView = findViewById(webViewViewId);
        // The instanceof test also rejects a null result when no view has the id.
        if (!(webViewView instanceof WebView)) {
            NpLog.debug("WebView", "WebView is not found.", new Object[0]);
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        webView = (WebView) webViewView;

        SignInWebViewClient webViewClient = appWebViewClient;
        if (webViewClient == null)
            webViewClient = new SignInWebViewClient();
        // Links the client to this activity so shouldOverrideUrlLoading can reach
        // versaWebAppHandler.
        webViewClient.setWebViewActivity(this);
        webView.setWebViewClient(webViewClient);

        SignInWebChromeClient webChromeClient = appWebChromeClient;
        if (webChromeClient == null)
            webChromeClient = new SignInWebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        // File and content access are off while JavaScript is on for the sign-in pages. Wide
        // viewport with overview mode fits the page to the screen width.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        return 0;
    }

    private boolean isReadyToLoad() {
        boolean isReady = false;
        // The checks run in order, so only the first reason for not loading is logged.
        if (callbackSent)
            NpLog.debug("WebView", "mCallbackSent is true.", new Object[0]);
        else if (requestUri == null)
            NpLog.debug("WebView", "mRequestUri is null.", new Object[0]);
        else if (webView == null)
            NpLog.debug("WebView", "mWebView is null.", new Object[0]);
        else
            isReady = true;
        return isReady;
    }

    private void finishWithError(int reasonCode) {
        sendErrorResponse(reasonCode);
        finish();
    }

    private void finishWithRedirect(String redirectUri) {
        sendResponse(newAuthorizationResponse(redirectUri));
        finish();
    }

    private void sendErrorResponse(int reasonCode) {
        if (callbackSent)
            return;
        callbackSent = true;
        // The flag is set before delivery, so a reentrant finish during delivery cannot send a
        // second result.
        deliverResult(newErrorResponse(reasonCode));
    }

    private void sendResponse(Bundle response) {
        if (callbackSent)
            return;

        callbackSent = true;

        // A null response still produces an error result, so the registry is never left without an
        // answer.
        if (response == null)
            response = newErrorResponse(CommonReasonCode.INTERNAL_UNKNOWN);
        deliverResult(response);
    }

    private void deliverResult(Bundle result) {
        BrowserResponseRegistry responseRegistry = BrowserResponseRegistry.getInstance();
        if (responseRegistry.isAvailable()) {
            // A missing error key reads as 0. An authorization response has no such key and goes
            // to onSuccess, while an error response with reason code 1 goes to onError.
            int errorCode = result.getInt("pD3", 0);
            if (errorCode == 0)
                responseRegistry.onSuccess(result);
            else
                responseRegistry.onError(result);
            // If the registry is unavailable, the result is only logged; callbackSent is already
            // true, so it is not retried.
            callbackSent = true;
        } else
            NpLog.debug("WebView", "LibraryGlobal is null)", new Object[0]);
    }

    private Bundle newAuthorizationResponse(String redirectUri) {
        Bundle response = new Bundle();
        response.putString("MPc", redirectUri);
        // The redirect URI carries the authorization result, so it is not logged.
        NpLog.trace("WebView", "newAuthorizationResponse", new Object[0]);
        return response;
    }

    private Bundle newErrorResponse(int reasonCode) {
        Bundle response = new Bundle();
        response.putInt("pD3", reasonCode);
        NpLog.trace("WebView", "newErrorResponse, reasonCode=0x%08x)", new Object[] { Integer.valueOf(reasonCode) });
        return response;
    }

    private void openInBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            NpLog.debug("WebView", "%s: %s", new Object[] { e.getClass().getSimpleName(), e.getMessage() });
        }
    }

    /**
     * Adapts the shared handler's callbacks to this activity's overridable hooks and finish paths.
     */
    private class VersaWebAppHandler extends AbstractVersaWebAppHandler {

        public VersaWebAppHandler(Uri requestUri, Uri redirectUri) {
            super(requestUri, redirectUri);
        }

        @Override
        protected boolean onOutboundUri(WebView webView, Uri outboundUri) {
            return WebViewActivity.this.onOutboundUri(webView, outboundUri);
        }

        @Override
        protected void onRedirect(WebView webView, Uri redirectUri) {
            // A success result goes out first, so the USER_CANCELED from the finish that follows
            // is ignored.
            finishWithRedirect(redirectUri.toString());
        }

        @Override
        protected void onExternalBrowserUri(WebView webView, Uri browserUri) {
            WebViewActivity.this.onUriForWebBrowser(webView, browserUri);
        }
    }

    public static class SignInWebViewClient extends WebViewClient {

        private WebViewActivity webViewActivity = null;

        private void setWebViewActivity(WebViewActivity webViewActivity) {
            this.webViewActivity = webViewActivity;
        }

        /**
         * This method is final so the handler always sees navigations first. Subclasses customize
         * loading through onAppShouldOverrideUrlLoading, which handles URLs the handler does not
         * take, empty URLs and the case with no attached activity.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The URL may carry the authorization result, so it is not logged.
            NpLog.trace("WebView", "shouldOverrideUrlLoading", new Object[0]);
            if ((webViewActivity != null)
                    && (!TextUtils.isEmpty(url))
                    && (webViewActivity.versaWebAppHandler.dispatchShouldOverrideUrlLoading(webView, url))) {
                return true;
            } else {
                return onAppShouldOverrideUrlLoading(webView, url);
            }
        }

        protected boolean onAppShouldOverrideUrlLoading(WebView webView, String url) {
            // By default, this falls back to WebViewClient behavior.
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    /**
     * Passing null to setupWebView uses a plain instance of this class.
     */
    public static class SignInWebChromeClient extends WebChromeClient {
    }
}
