/*
 * Checks, under Robolectric, the web overlay that CDEmbeddedWebView's static calls open over a
 * NoFModBoot activity's current view. It covers where the overlay fragment is attached, how its
 * WebView is placed, and which page events reach the engine as recorded native calls. It also
 * covers going back and closing. Each test opens the overlay and then idles the main looper,
 * because the fragment is only found in the container after the posted work runs. The rotation
 * test checks that a configuration change neither restarts the engine side nor replaces the
 * overlay's view.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import engine.ShadowCDAndroidNativeCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CDEmbeddedWebViewTest {

    @Before
    public void newEngine() {
        // Clears the recorded native calls, so counts and last-call lookups never see calls made
        // by an earlier test.
        ShadowCDAndroidNativeCalls.reset();
    }

    /**
     * Returns the payload of the most recent deliverBundle call after asserting it went to the
     * given id. It throws when no such call exists, since get(size - 1) on an empty list fails.
     */
    private static Bundle lastBundle(int id) {
        List<ShadowCDAndroidNativeCalls.Call> calls = ShadowCDAndroidNativeCalls.calls("deliverBundle");
        ShadowCDAndroidNativeCalls.Call last = calls.get(calls.size() - 1);
        assertEquals(id, last.id);
        return (Bundle) last.payload;
    }

    @Test
    public void overlayOpensReportsAsksTheEngineGoesBackAndCloses() {
        NoFModBoot activity = Robolectric.buildActivity(NoFModBoot.class).setup().get();
        ViewGroup container = (ViewGroup) activity.getCurrentView().getParent();
        // The open call returns true at once, but the fragment is only attached once the main
        // looper has run, which is why the lookup waits for the idle.
        assertTrue(CDEmbeddedWebView.openEmbeddedWebBrowser(activity, "http://pages.test/start", 10, 20, 100, 50));
        shadowOf(Looper.getMainLooper()).idle();

        CDEmbeddedWebView fragment = (CDEmbeddedWebView) activity.getSupportFragmentManager().findFragmentById(container.getId());
        ViewGroup fragmentView = (ViewGroup) fragment.getView();
        assertEquals(container, fragmentView.getParent());
        RelativeLayout layout = (RelativeLayout) fragmentView.getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        // The margins place a 100 by 50 box at (10, 20). The right margin is the container width
        // minus (10 + 100) and the bottom margin is the height minus (20 + 50), so a 480-wide
        // container leaves 370 on the right.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(container.getWidth() - 110, lp.rightMargin);
        assertEquals(container.getHeight() - 70, lp.bottomMargin);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://pages.test/start", shadow.getLastLoadedUrl());
        // The layout stays hidden until a page has finished loading.
        assertEquals(View.GONE, layout.getVisibility());

        WebViewClient client = shadow.getWebViewClient();
        // After only onPageStarted, the latest bundle sent to id 55 must not carry an isOpen key.
        client.onPageStarted(webView, "http://pages.test/start", null);
        assertFalse(lastBundle(55).containsKey("isOpen"));
        // Finishing the page sends isOpen 1 together with a canGoBack entry and makes the layout
        // visible.
        client.onPageFinished(webView, "http://pages.test/start");
        assertEquals(1, lastBundle(55).getInt("isOpen"));
        assertTrue(lastBundle(55).containsKey("canGoBack"));
        assertEquals(View.VISIBLE, layout.getVisibility());

        // The rule gives the engine's answer per URL: only URLs ending in /inside are allowed.
        // shouldOverrideUrlLoading returns true both times, but only the allowed URL is loaded, so
        // the refused one leaves the last loaded URL at start.
        ShadowCDAndroidNativeCalls.setBrowserRule((id, url) -> url.endsWith("/inside"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://pages.test/outside"));
        assertEquals("http://pages.test/start", shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://pages.test/inside"));
        assertEquals("http://pages.test/inside", shadow.getLastLoadedUrl());
        // Both URLs were put to the engine through onEmbeddedBrowserEvent, the first one under id
        // 0 with the URL as its payload.
        List<ShadowCDAndroidNativeCalls.Call> asked = ShadowCDAndroidNativeCalls.calls("onEmbeddedBrowserEvent");
        assertEquals(2, asked.size());
        assertEquals(0, asked.get(0).id);
        assertEquals("http://pages.test/outside", asked.get(0).payload);

        shadow.setCanGoBack(true);
        // Going back is posted to the main thread, so goBack is only counted after the idle.
        CDEmbeddedWebView.embeddedWebBrowserGoBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getGoBackInvocations());

        // Closing removes the fragment from the container and reports isOpen 0 to id 55.
        CDEmbeddedWebView.closeEmbeddedWebBrowser();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(container.getId()));
        assertEquals(0, lastBundle(55).getInt("isOpen"));
    }

    @Test
    public void turningTheScreenKeepsTheGameAndItsOverlay() {
        ActivityController<NoFModBoot> controller = Robolectric.buildActivity(NoFModBoot.class).setup();
        NoFModBoot activity = controller.get();
        ViewGroup container = (ViewGroup) activity.getCurrentView().getParent();
        assertTrue(CDEmbeddedWebView.openEmbeddedWebBrowser(activity, "http://pages.test/start", 10, 20, 100, 50));
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = activity.getSupportFragmentManager().findFragmentById(container.getId()).getView();
        // Engine onCreate and onDestroy calls are counted before the turn; an equal count
        // afterwards shows the native side was not restarted.
        int lifecycleCalls = ShadowCDAndroidNativeCalls.calls("onCreate").size() + ShadowCDAndroidNativeCalls.calls("onDestroy").size();

        // Builds a landscape configuration by swapping the current dp width and height.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        // assertSame shows the controller still holds the same activity, so the activity handled
        // the change without being recreated.
        assertSame(activity, controller.configurationChange(turned).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lifecycleCalls, ShadowCDAndroidNativeCalls.calls("onCreate").size() + ShadowCDAndroidNativeCalls.calls("onDestroy").size());
        // The same view object, still under the same container, shows the overlay survived the
        // turn.
        assertSame(overlay, activity.getSupportFragmentManager().findFragmentById(container.getId()).getView());
        assertEquals(container, overlay.getParent());
        CDEmbeddedWebView.closeEmbeddedWebBrowser(); // the overlay is kept for the whole process
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherActivityGetsTrueAndNothingOpens() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // On a plain Activity the call still returns true, yet not a single native call is
        // recorded.
        assertTrue(CDEmbeddedWebView.openEmbeddedWebBrowser(other, "http://pages.test/start", 0, 0, 10, 10));
        assertTrue(ShadowCDAndroidNativeCalls.calls().isEmpty());
    }
}
