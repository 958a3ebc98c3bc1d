package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.registry.BrowserResponseRegistry;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

/**
 * Receives the browser's redirect to the app's redirect URI (apps declare a subclass with an
 * intent filter for it), reports the redirect URI ("MPc") to the waiting launcher and brings the
 * BrowserActivity back so that it finishes.
 */
public class BrowserRedirectReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri redirectUri = getIntent().getData();
        BrowserResponseRegistry registry = BrowserResponseRegistry.getInstance();
        if (savedInstanceState == null && redirectUri != null && registry.isAvailable()) {
            Bundle response = new Bundle();
            response.putString("MPc", redirectUri.toString());
            registry.onSuccess(response);

            Class<? extends Activity> browserActivity = new ActivityResolver(this).resolve(BrowserActivity.class);
            if (browserActivity != null) {
                Intent intent = new Intent(this, browserActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
    }
}
