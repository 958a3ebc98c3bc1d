/*
 * Robolectric test that CDWebViewActivity loads the URL passed in the "param_url" extra with
 * JavaScript enabled, and that its WebViewClient loads followed links in the same WebView instead
 * of starting another activity.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CDWebViewActivityTest {

    @Before
    public void newEngine() {
        // Clears the static record of native calls so this test sees only its own.
        ShadowCDAndroidNativeCalls.reset();
    }

    @Test
    public void pageLoadsWithJavaScriptAndLinksStayInside() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CDWebViewActivity.class)
                .putExtra("param_url", "http://pages.test/news");
        CDWebViewActivity activity = Robolectric.buildActivity(CDWebViewActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://pages.test/news", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadow.getWebViewClient();
        // True from shouldOverrideUrlLoading means the client took the link itself; the next
        // assert shows that it loaded it in this view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://pages.test/story"));
        assertEquals("http://pages.test/story", shadow.getLastLoadedUrl());
        // A null here proves that no outside browser intent was fired for the link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
