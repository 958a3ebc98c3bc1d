/*
 * Tests the sign-in flow. The launcher's glue starts SteamWebViewActivity for a result, and the
 * page loads an OpenID login whose mode depends on the silent flag. When the page sees a redirect
 * back to the game's site it finishes with a result, which the launcher passes to the engine as a
 * bundle through a deliverBundle native call. Backing out yields a null bundle, and Up leads to
 * the launcher. Results between activities are handed over by hand with receiveResult.
 */
package com.dorralio.mynba2k16.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorralio.mynba2k16.NoFModBoot;
import com.dorralio.mynba2k16.R;

import engine.ShadowCDAndroidNativeCalls;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SteamSignInTest {

    /**
     * The success redirect has openid.mode=id_res and an encoded claimed id; the test expects the
     * page to catch it and pass it through unchanged.
     */
    private static final String REDIRECT = "http://www.game-site.example/redirect?openid.mode=id_res"
            + "&openid.claimed_id=https%3A%2F%2Fsteamcommunity.com%2Fopenid%2Fid%2F7656";

    private NoFModBoot game;

    @Before
    public void startGame() {
        ShadowCDAndroidNativeCalls.reset();
        // A fresh launcher for every test, because signin reads the glue from it.
        game = Robolectric.buildActivity(NoFModBoot.class).setup().get();
    }

    /** The engine's sign-in call on the game's glue; returns the sign-in activity it started. */
    private ShadowActivity.IntentForResult signin(boolean silent) {
        // The glue sits in a private field, so it is read by reflection and signin is called on it
        // directly, as the engine's call would be.
        SteamGlue glue = ReflectionHelpers.getField(game, "mSteamGlue");
        glue.signin(silent);
        // The page must be started for a result; receiveResult later reuses this same intent and
        // request.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(0x6200, started.requestCode);
        return started;
    }

    private Bundle lastSteamBundle() {
        // The last deliverBundle call is the one wanted, since startup or earlier steps may have
        // sent others.
        List<ShadowCDAndroidNativeCalls.Call> calls = ShadowCDAndroidNativeCalls.calls("deliverBundle");
        assertEquals(54, calls.get(calls.size() - 1).id);
        // The payload can be null, which the back-out test asserts.
        return (Bundle) calls.get(calls.size() - 1).payload;
    }

    @Test
    public void signinRedirectReachesTheEngine() {
        ShadowActivity.IntentForResult started = signin(false);
        ActivityController<SteamWebViewActivity> controller = Robolectric.buildActivity(SteamWebViewActivity.class, started.intent).setup();
        SteamWebViewActivity page = controller.get();
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView browser = shadowOf(webView);
        Uri login = Uri.parse(browser.getLastLoadedUrl());
        assertEquals("steamcommunity.com", login.getHost());
        // A non-silent sign-in asks for checkid_setup; silent asks for checkid_immediate.
        assertEquals("checkid_setup", login.getQueryParameter("openid.mode"));

        // The user goes on in the sign-in, leaves the screen for a moment and comes back to it.
        webView.loadUrl("https://steamcommunity.com/openid/login?step=2");
        // Going through pause, stop, restart and resume must not reload the first login URL; the
        // later page stays the last one loaded.
        controller.pause().stop().restart().resume();
        assertEquals("https://steamcommunity.com/openid/login?step=2", browser.getLastLoadedUrl());

        // True means the page took over the redirect instead of loading it, and finishing follows
        // from that.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT));
        assertTrue(page.isFinishing());
        // Robolectric doesn't carry a result from one activity to another, so the page's code and
        // intent are handed to the launcher here.
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        Bundle result = lastSteamBundle();
        // The bundle holds action 1, RESULT_OK and the redirect URL as it came.
        assertEquals(1, result.getInt("action"));
        assertEquals(Activity.RESULT_OK, result.getInt("responseCode"));
        assertEquals(REDIRECT, result.getString("url"));
    }

    @Test
    public void backingOutGivesNullAndUpGoesToTheGame() {
        ShadowActivity.IntentForResult started = signin(true);
        SteamWebViewActivity page = Robolectric.buildActivity(SteamWebViewActivity.class, started.intent).setup().get();
        ShadowWebView browser = shadowOf((WebView) page.findViewById(R.id.webview));
        assertEquals("checkid_immediate", Uri.parse(browser.getLastLoadedUrl()).getQueryParameter("openid.mode"));

        // Back finishes the page with a result that reaches the engine as a null bundle.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertNull(lastSteamBundle());

        page = Robolectric.buildActivity(SteamWebViewActivity.class, signin(false).intent).setup().get();
        // The system's side of Up, which Robolectric leaves out, records where the page goes up to.
        Intent[] up = new Intent[1];
        // The proxy answers any method call by storing its second argument as an intent and
        // returning true; the only call expected here is the one for Up.
        IActivityClientController system = (IActivityClientController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> {
                    up[0] = (Intent) args[1];
                    return true;
                });
        ActivityClient.setActivityClientController(system);
        // The try/finally restores the controller even when the click fails, so later tests don't
        // go through this proxy.
        try {
            assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        } finally {
            ActivityClient.setActivityClientController(null); // back to Robolectric's own
        }
        assertEquals(NoFModBoot.class.getName(), up[0].getComponent().getClassName());
    }
}
