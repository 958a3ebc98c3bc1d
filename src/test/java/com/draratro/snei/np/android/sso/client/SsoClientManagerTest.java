/*
 * Covers SsoClientManager.get and the calls made on the manager it returns. It checks how a
 * sign-on type is chosen from an ordered spec list, given the declared browser activities and the
 * service app's install and signature state. It also covers environment switches and the cache,
 * the device id, intents for account pages, and how delegate errors reach futures. The global
 * SsoClientConfiguration attribute is cleared before and after every test, and the last manager
 * made by get is disposed in tearDown.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManagerFuture;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.draratro.snei.np.android.sso.client.internal.cache.CacheCleaner;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import engine.ShadowCDAndroidNativeCalls;

import ssoservice.SsoServiceHost;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SSO client as the companion library drives it: SsoClientManager.get and its calls. */
@RunWith(RobolectricTestRunner.class)
public class SsoClientManagerTest {

    /** The app's manifest subclasses of the library's browser activities. */
    public static class AppBrowserActivity extends BrowserActivity {
    }

    /**
     * Registered next to AppBrowserActivity by declareBrowserActivities, as the redirect side of
     * the browser pair.
     */
    public static class AppRedirectActivity extends BrowserRedirectReceiverActivity {
    }

    private static final String SERVICE_APP = "com.ralverio.systemcompanionappsample";
    /**
     * The service app is signed with this certificate; configureServiceApp decides whether the
     * client knows its fingerprint.
     */
    private static final Signature SERVICE_CERT = new Signature("3082010a0282010100c4");

    private Application app;
    private SsoClientManager manager;

    @Before
    public void setUp() {
        ShadowCDAndroidNativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        // A null attribute points the client at no service app, so each test starts from that
        // state.
        SsoClientConfiguration.setAttribute(null);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.dispose();
        }
        SsoClientConfiguration.setAttribute(null);
    }

    /**
     * Each class is registered as an activity of the app's own package; with both present the web
     * browser type becomes available.
     */
    private void declareBrowserActivities() {
        for (Class<?> cls : Arrays.asList(AppBrowserActivity.class, AppRedirectActivity.class)) {
            ActivityInfo info = new ActivityInfo();
            info.name = cls.getName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
    }

    private void installServiceApp() {
        new SsoServiceHost(app, SERVICE_APP).install(SERVICE_CERT);
    }

    /** The app points the client at the service app and its certificate, as CompanionUtilNpAccountManager does. */
    private static void configureServiceApp(boolean knowsCert) throws Exception {
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(SERVICE_CERT.toByteArray())) {
            sha1.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        // "00" can never equal a 40-digit SHA-1 fingerprint, so false leaves the service app's
        // certificate unknown.
        final Set<String> fingerprints = knowsCert ? Collections.singleton(sha1.toString())
                : Collections.singleton("00");
        SsoClientConfiguration.setAttribute(new SsoClientAttribute() {
            @Override
            public String getPackageName() {
                return SERVICE_APP;
            }

            @Override
            public Set<String> getSignatureFingerprintSet() {
                return fingerprints;
            }
        });
    }

    private SsoClientManager get(SsoType... types) throws Exception {
        // Specs keep the order of the arguments, and that order sets the preference.
        List<SsoSpec> specs = new java.util.ArrayList<SsoSpec>();
        for (SsoType type : types) {
            specs.add(new SsoSpec(type));
        }
        manager = SsoClientManager.get(app, specs, null, null);
        return manager;
    }

    private static <V> V result(AccountManagerFuture<V> future) throws Exception {
        // getResult blocks until the future is done; idling the main looper then runs callbacks
        // posted there, such as the one delegateErrorsReachTheFuture records.
        V value = future.getResult();
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    @Test
    public void getPicksTheFirstAvailableSpec() throws Exception {
        // Without the companion's browser pair, which the app's manifest declares.
        for (String name : Arrays.asList("CompanionUtilBrowserActivity", "CompanionUtilBrowserRedirectReceiverActivity")) {
            // With the companion pair removed and no app subclasses declared yet, neither listed
            // type can be met.
            shadowOf(app.getPackageManager()).removeActivity(
                    new ComponentName(app, "com.ralverio.companionutil." + name));
        }
        try {
            get(SsoType.SSO_SERVICE, SsoType.WEB_BROWSER);
            fail("no browser activities and no service app");
        } catch (InvalidSsoTypeException expected) {
        }

        declareBrowserActivities();
        assertEquals(SsoType.WEB_BROWSER, get(SsoType.SSO_SERVICE, SsoType.WEB_BROWSER).getSsoType());
        // Each manager is disposed before the next get replaces the field, since tearDown disposes
        // only the last one.
        manager.dispose();

        // The service app as configured isn't installed, then is but with a certificate the
        // client doesn't know: still the browser.
        configureServiceApp(false);
        // The service app is configured but not yet installed.
        assertEquals(SsoServiceInstallationStatus.NOT_INSTALLED,
                SsoClientManager.getSsoServiceInstallationStatus(app));
        installServiceApp();
        assertEquals(SsoType.WEB_BROWSER, get(SsoType.SSO_SERVICE, SsoType.WEB_BROWSER).getSsoType());
        manager.dispose();
        // While get quietly falls back to the browser, the status query throws for the unknown
        // certificate.
        try {
            SsoClientManager.getSsoServiceInstallationStatus(app);
            fail("unknown certificate");
        } catch (MalformedApkException expected) {
            assertEquals(MalformedApkException.Type.InvalidSignature, expected.getType());
        }

        configureServiceApp(true);
        // Once the fingerprint matches, the service app counts as available and wins when it is
        // listed first.
        assertEquals(SsoServiceInstallationStatus.INSTALLED_AVAILABLE,
                SsoClientManager.getSsoServiceInstallationStatus(app));
        assertEquals(SsoType.SSO_SERVICE, get(SsoType.SSO_SERVICE, SsoType.WEB_BROWSER).getSsoType());
        manager.dispose();
        // Listed second, the service app loses to the browser: the first available spec in list
        // order is taken.
        assertEquals(SsoType.WEB_BROWSER, get(SsoType.WEB_BROWSER, SsoType.SSO_SERVICE).getSsoType());
    }

    @Test
    public void envDuidCacheAndDispose() throws Exception {
        declareBrowserActivities();
        SsoClientManager m = get(SsoType.WEB_BROWSER);
        assertTrue(m.setEnv("np"));
        // An empty environment is refused and leaves "np" in place.
        assertFalse(m.setEnv(""));
        assertEquals("np", m.getEnv());

        // Switching to an environment clears what the cache holds for it.
        CacheCleaner cache = new CacheCleaner(app, SsoType.WEB_BROWSER);
        // Arguments are environment, account digest, client, scope, the "se" value, and the token;
        // one entry goes in for each environment.
        cache.putRefreshToken("dev", "digest1", "client", "scope", "se", "refresh1");
        cache.putRefreshToken("np", "digest2", "client", "scope", "se", "refresh2");
        assertTrue(m.setEnv("dev"));
        assertEquals("dev", m.getEnv());
        // Polls every 10 ms, for up to 5 s, until the dev digest is gone; the asserts after it run
        // either way, so a slow clear fails on the refresh-token check.
        long deadline = System.currentTimeMillis() + 5000;
        while (cache.getAccountDigest("dev") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(cache.getRefreshToken("dev", "digest1", "client", "scope", "se"));
        // Only the environment switched to is cleared; the np entry survives.
        assertEquals("refresh2", cache.getRefreshToken("np", "digest2", "client", "scope", "se"));

        String duid = m.getDuid();
        // The device id is 32 lowercase hex digits.
        assertTrue(duid.matches("[0-9a-f]{32}"));
        m.dispose();
        // A new manager made after dispose reports the same id, so the id outlives a single
        // manager.
        assertEquals(duid, get(SsoType.WEB_BROWSER).getDuid());

        // The static clear also removes the np digest that the switch left alone.
        assertTrue(SsoClientManager.clearSsoClientCache(app));
        assertNull(cache.getAccountDigest("np"));

        manager.dispose();
        // Once disposed, setEnv returns false and signIn throws InvalidInstanceException.
        assertFalse(manager.setEnv("np"));
        try {
            manager.signIn(false, null, "client", "secret", "scope", "app.scecompcall://redirect", "se",
                    null, null, null);
            fail("disposed");
        } catch (InvalidInstanceException expected) {
        }
    }

    @Test
    public void createGrcIntentOpensTheAccountPage() throws Exception {
        declareBrowserActivities();
        SsoClientManager m = get(SsoType.WEB_BROWSER);
        Bundle options = new Bundle();
        options.putString("lang", "en");
        m.setEnv("np");
        // With env np and a "lang" option, the forgot-password page opens as a VIEW intent whose
        // URL carries the option as a query parameter.
        Intent intent = m.createGrcIntent(SsoClientManager.GRC_PAGE_ID_FORGOTPASSWORD, options);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://account.portal.example/water/forgot-password.action?lang=en",
                intent.getDataString());
        m.setEnv("dev");
        // In dev the host carries a dev label, and null options add no query string.
        assertEquals("https://account.dev.portal.example/water/terms-of-service.action",
                m.createGrcIntent(SsoClientManager.GRC_PAGE_ID_TERMSOFSERVICE, null).getDataString());
        try {
            // 99 matches no page id, so createGrcIntent throws.
            m.createGrcIntent(99, null);
            fail("unknown page");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void delegateErrorsReachTheFuture() throws Exception {
        declareBrowserActivities();
        SsoClientManager m = get(SsoType.WEB_BROWSER);
        m.setEnv("np");
        // A one-element array lets the lambda record the future its callback receives.
        final Object[] called = new Object[1];
        // No display and no refresh token: the reason code comes back in the result bundle.
        AccountManagerFuture<Bundle> signIn = m.signIn(false, null, "client", "secret", "scope",
                "app.scecompcall://redirect", "se", null, future -> called[0] = future, null);
        // result idles the main looper, so the callback has run before called[0] is checked.
        Bundle error = result(signIn);
        assertEquals(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED, error.getInt(SsoClientManager.KEY_REASON_CODE));
        // An error bundle carries the reason code but no account digest.
        assertFalse(error.containsKey(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertSame(signIn, called[0]);

        // Signed out, a token is refused by state: the future throws it.
        try {
            // Here the failure surfaces from getResult as an IllegalStateException with message
            // "SignedOut", not as a reason code in a bundle.
            result(m.getAccessToken("client", "secret", "scope", "app.scecompcall://redirect", "se", null, null,
                    null));
            fail("signed out");
        } catch (IllegalStateException expected) {
            assertEquals("SignedOut", expected.getMessage());
        }
        // The device id is still available after both failed calls.
        assertNotNull(m.getDuid());
    }
}
