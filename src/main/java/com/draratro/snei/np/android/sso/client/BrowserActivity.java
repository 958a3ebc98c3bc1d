package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.registry.BrowserResponseRegistry;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * Opens the request URI ("GnH") in the external browser and waits. The redirect comes back
 * through BrowserRedirectReceiverActivity, which reports it and brings this activity back to
 * finish. Coming back any other way (the user backs out of the browser) reports a cancel.
 * Apps declare a subclass of it in their manifest.
 */
public class BrowserActivity extends Activity {

    private static final String BROWSER_OPENED_KEY = BrowserActivity.class.getCanonicalName() + ".opened";

    private boolean browserOpened = false;
    private boolean leftForBrowser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            browserOpened = savedInstanceState.getBoolean(BROWSER_OPENED_KEY);
            leftForBrowser = browserOpened;
            return;
        }
        String requestUri = getIntent().getStringExtra("GnH");
        if (TextUtils.isEmpty(requestUri)) {
            finishWithError(CommonReasonCode.INTERNAL_UNKNOWN);
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUri)));
            browserOpened = true;
        } catch (ActivityNotFoundException e) {
            finishWithError(CommonReasonCode.BROWSER_NOT_FOUND);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BROWSER_OPENED_KEY, browserOpened);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (browserOpened) {
            leftForBrowser = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the browser with no redirect delivered: finish() reports the cancel.
        if (leftForBrowser) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Brought back by the redirect receiver once the result is delivered.
        finish();
    }

    @Override
    public void finish() {
        // The registry takes one result per launch, so after a redirect this is dropped.
        sendError(CommonReasonCode.USER_CANCELED);
        super.finish();
    }

    private void finishWithError(int reasonCode) {
        sendError(reasonCode);
        finish();
    }

    private static void sendError(int reasonCode) {
        BrowserResponseRegistry registry = BrowserResponseRegistry.getInstance();
        if (registry.isAvailable()) {
            Bundle response = new Bundle();
            response.putInt("pD3", reasonCode);
            registry.onError(response);
        }
    }
}
