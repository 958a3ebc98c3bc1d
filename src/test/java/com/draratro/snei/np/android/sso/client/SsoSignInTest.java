/*
 * Runs SsoClientManager for the browser and in-app WebView sign-on types against a VersaAuthServer
 * whose base URL is published through the AppEnvironment system property. setUp registers one
 * client with its redirect and user 1111/alice. It also registers the three activity subclasses
 * with the package manager so the client can start them. Each test builds one manager through get;
 * tearDown disposes it, stops the server and clears the property and the static attribute. A call
 * starts on the client side, awaitLaunch catches the page intent that the client starts from host,
 * browse builds that page and feeds back the server's redirect, and result waits on the future and
 * drains the main looper.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.client.internal.cache.CacheCleaner;
import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import authserver.VersaAuthServer;
import engine.ShadowCDAndroidNativeCalls;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sign-in, sign-out, tokens and tickets through SsoClientManager against the auth server
 * stand-in. The test plays the browser: it follows the page the client opens on the stand-in and
 * hands the redirect back as the browser (or the WebView) would.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    /**
     * Empty subclasses give the test concrete activities in this package to register and launch;
     * all their behaviour comes from the library base classes.
     */
    public static class AppBrowserActivity extends BrowserActivity {
    }

    public static class AppRedirectActivity extends BrowserRedirectReceiverActivity {
    }

    /** The app's sign-in WebView page. */
    public static class AppWebViewActivity extends WebViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The WebView gets id 1, the same id passed to setupWebView and looked up by browse
            // with findViewById, so the three must stay equal.
            WebView webView = new WebView(this);
            webView.setId(1);
            setContentView(webView);
            // setupWebView runs after setContentView so the view with that id can be found;
            // startWebView then loads the page whose URL browse reads back.
            setupWebView(1, null, null, savedInstanceState);
            startWebView();
        }
    }

    private static final String CLIENT = "client", SECRET = "secret", SCOPE = "psn:s2s";
    private static final String SE = "urn:service-entity:np";
    private static final String SERVICE_APP = "com.ralverio.systemcompanionappsample";

    private Application app;
    private Activity host;
    private VersaAuthServer server;
    private SsoClientManager manager;
    private String redirect;

    @Before
    public void setUp() throws Exception {
        ShadowCDAndroidNativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        // This is the redirect registered for CLIENT on the next line and passed to every call, so
        // all of them must stay the same string.
        redirect = app.getPackageName() + ".scecompcall://redirect";
        server = new VersaAuthServer();
        server.addClient(CLIENT, SECRET, redirect);
        // The server signs in user 1111 named alice until a test calls setUser again; assertToken
        // checks against these.
        server.setUser("1111", "alice");
        // Points the client at this server; tearDown clears it so later tests do not inherit it.
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, server.getBaseUrl());
        // Each activity is added to the shadow package manager under the app's package, so the
        // client can resolve and start it.
        for (Class<?> cls : Arrays.asList(AppBrowserActivity.class, AppRedirectActivity.class,
                AppWebViewActivity.class)) {
            ActivityInfo info = new ActivityInfo();
            info.name = cls.getName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // host is the started activity the client launches its pages from, and its shadow records
        // each started intent.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // manager stays null when a test fails before get is called.
        if (manager != null) {
            manager.dispose();
        }
        server.stop();
        System.clearProperty(AppEnvironment.SERVER_URL_PROPERTY);
        SsoClientConfiguration.setAttribute(null);
    }

    private SsoClientManager get(SsoType type) throws Exception {
        // A single spec forces the given type, with no event listener.
        manager = SsoClientManager.get(app, Collections.singletonList(new SsoSpec(type)), null, null);
        return manager;
    }

    private AccountManagerFuture<Bundle> signIn(String clientId) throws Exception {
        return manager.signIn(false, host, clientId, SECRET, SCOPE, redirect, SE, null, null, null);
    }

    private AccountManagerFuture<Bundle> getAccessToken() throws Exception {
        return manager.getAccessToken(CLIENT, SECRET, SCOPE, redirect, SE, null, null, null);
    }

    private static <V> V result(AccountManagerFuture<V> future) throws Exception {
        // Blocks on getResult first, then idles the looper so anything the answer posted there has
        // run before the next step.
        V value = future.getResult();
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /** The intent with which the client (on its worker thread) opens its page activity. */
    private Intent awaitLaunch() throws InterruptedException {
        // Polls 500 times 10 ms apart, about 5 s, because the client starts the page off the test
        // thread.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(host).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no page opened");
    }

    /**
     * The user's browser or the WebView: loads the page the client opens from the stand-in and
     * delivers where it redirects to. Returns the page's URI.
     */
    private String browse(boolean inWebView) throws Exception {
        String uri;
        // In the WebView the last loaded URL is the page the client opened; server.open turns it
        // into the redirect URL, which the page's WebViewClient is asked to handle as a
        // navigation.
        if (inWebView) {
            AppWebViewActivity page = Robolectric.buildActivity(AppWebViewActivity.class, awaitLaunch()).setup().get();
            WebView webView = page.findViewById(1);
            uri = shadowOf(webView).getLastLoadedUrl();
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.open(uri));
        } else {
            // BrowserActivity answers its launch by starting an ACTION_VIEW on the server page;
            // the test opens that URI on the server and delivers the redirect to
            // AppRedirectActivity.
            ActivityController<AppBrowserActivity> page =
                    Robolectric.buildActivity(AppBrowserActivity.class, awaitLaunch()).setup();
            Intent view = shadowOf(page.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            uri = view.getDataString();
            // Pausing and stopping the page plays it going behind the browser; the receiver's
            // started intent is then handed back to the page as a new intent, after which the page
            // must be finishing.
            page.pause().stop();
            Intent redirected = new Intent(Intent.ACTION_VIEW, Uri.parse(server.open(uri)));
            Activity receiver = Robolectric.buildActivity(AppRedirectActivity.class, redirected).setup().get();
            page.newIntent(shadowOf(receiver).getNextStartedActivity());
            assertTrue(page.get().isFinishing());
        }
        // Draining the looper lets the page's finish and answer reach the future before result is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    private Bundle signInThroughPage(boolean inWebView) throws Exception {
        AccountManagerFuture<Bundle> future = signIn(CLIENT);
        browse(inWebView);
        return result(future);
    }

    private static String sha256(String accountId) throws Exception {
        // Lowercase hex SHA-256 of the UTF-8 id, the form the client reports as the account
        // digest; any id, such as 1111, gives 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(accountId.getBytes("UTF-8"))) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static void assertToken(Bundle result, String accountId, String name) throws Exception {
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(name, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(sha256(accountId), result.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertEquals("bearer", result.getString(SsoClientManager.KEY_TOKEN_TYPE));
        assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        // EXPIRES_IN is in seconds, so it is scaled to milliseconds, and a minute of slack covers
        // the time between issue and check.
        long expiry = System.currentTimeMillis() + VersaAuthServer.EXPIRES_IN * 1000L;
        assertTrue(Math.abs(result.getLong(SsoClientManager.KEY_EXPIRATION_DATE) - expiry) < 60000);
    }

    /**
     * Reads the digest cached for the manager's type and env; null means no account is signed in.
     */
    private String cachedDigest() {
        return new CacheCleaner(app, manager.getSsoType()).getAccountDigest(manager.getEnv());
    }

    @Test
    public void signInOpensThePageOnceThenUsesTheRefreshToken() throws Exception {
        get(SsoType.WEB_BROWSER);
        AccountManagerFuture<Bundle> future = signIn(CLIENT);
        String page = browse(false);
        assertTrue(page, page.contains("/oauth/authorize?") && page.contains("client_id=" + CLIENT));
        Bundle first = result(future);
        assertToken(first, "1111", "alice");

        // The second sign-in starts no page, yet it answers a new token for the same account, so
        // it goes through the stored refresh token.
        Bundle second = result(signIn(CLIENT));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertToken(second, "1111", "alice");
        assertNotEquals(first.getString(AccountManager.KEY_AUTHTOKEN), second.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void refusedCancelledAndAbandonedSignIns() throws Exception {
        get(SsoType.WEB_BROWSER);
        // A client the server doesn't know: its error code comes back as the reason code.
        AccountManagerFuture<Bundle> future = signIn("stranger");
        browse(false);
        Bundle error = result(future);
        assertEquals(CommonReasonCode.VERSA_INVALID_CLIENT, error.getInt(SsoClientManager.KEY_REASON_CODE));
        assertEquals("invalid_client", error.getString(SsoClientManager.KEY_VERSA_ERROR));

        // When the user declines on the server page, the future throws OperationCanceledException
        // instead of answering a reason code.
        server.setUserDeclines(true);
        future = signIn(CLIENT);
        browse(false);
        try {
            result(future);
            fail("declined");
        } catch (OperationCanceledException expected) {
        }

        // Back from the browser with no redirect.
        future = signIn(CLIENT);
        ActivityController<AppBrowserActivity> page =
                Robolectric.buildActivity(AppBrowserActivity.class, awaitLaunch()).setup();
        // A pause then resume with no redirect in between counts as the user coming back from the
        // browser, so the future answers USER_CANCELED and no account is cached.
        page.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonReasonCode.USER_CANCELED, result(future).getInt(SsoClientManager.KEY_REASON_CODE));
        assertNull(cachedDigest());
    }

    @Test
    public void signInAsAnotherAccountPromptsAndReplacesTheAccount() throws Exception {
        get(SsoType.WEB_BROWSER);
        assertToken(signInThroughPage(false), "1111", "alice");

        // setUser changes who the server signs in; the page for another account carries a prompt
        // parameter, and both the cached digest and a plain sign-in afterwards follow bob.
        server.setUser("2222", "bob");
        AccountManagerFuture<Bundle> future = manager.signInAsAnotherAccount(host, CLIENT, SECRET, SCOPE, redirect,
                SE, null, null, null);
        assertTrue(browse(false).contains("prompt="));
        assertToken(result(future), "2222", "bob");
        assertEquals(sha256("2222"), cachedDigest());
        assertToken(result(signIn(CLIENT)), "2222", "bob");
    }

    @Test
    public void signOutOpensTheSignOutPageAndClearsTheAccount() throws Exception {
        get(SsoType.WEB_BROWSER);
        signInThroughPage(false);

        // Sign-out opens the server's logout page, answers true and removes the cached digest, so
        // the next sign-in needs the page again.
        AccountManagerFuture<Boolean> future = manager.signOut(host, CLIENT, redirect, null, null);
        assertTrue(browse(false).contains("/oauth/logout?"));
        assertTrue(result(future));
        assertNull(cachedDigest());

        // The next sign-in needs the page again, where the server's session is gone.
        server.setUser("2222", "bob");
        assertToken(signInThroughPage(false), "2222", "bob");
    }

    @Test
    public void getAccessTokenRefreshesUntilTheServerEndsTheSession() throws Exception {
        get(SsoType.WEB_BROWSER);
        Bundle signedIn = signInThroughPage(false);
        Bundle token = result(getAccessToken());
        assertToken(token, "1111", "alice");
        assertNotEquals(signedIn.getString(AccountManager.KEY_AUTHTOKEN), token.getString(AccountManager.KEY_AUTHTOKEN));

        // server.signOut ends the session on the server, so the next refresh fails with
        // VERSA_INVALID_REFRESH_TOKEN and an intent back to the authorize page.
        server.signOut();
        assertSignInAgain(result(getAccessToken()));
    }

    @Test
    public void getNpTicketReturnsTheGatewaysTicket() throws Exception {
        get(SsoType.WEB_BROWSER);
        signInThroughPage(false);
        // Tickets are issued only for services added on the server; an unknown id such as "other"
        // answers AGW_SV_INVALID_SERVICE_ID.
        server.addService("svc");
        Bundle ticket = result(manager.getNpTicket(CLIENT, SECRET, SCOPE, redirect, SE, null, "svc", null, "en",
                null, null));
        // ticketFor builds the expected bytes from account, service and the manager's getDuid
        // value, and the answer carries them Base64-encoded.
        assertArrayEquals(VersaAuthServer.ticketFor("1111", "svc", manager.getDuid()),
                Base64.decode(ticket.getString(AccountManager.KEY_AUTHTOKEN), Base64.DEFAULT));
        assertEquals(sha256("1111"), ticket.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));

        Bundle error = result(manager.getNpTicket(CLIENT, SECRET, SCOPE, redirect, SE, null, "other", null, null,
                null, null));
        assertEquals(CommonReasonCode.AGW_SV_INVALID_SERVICE_ID, error.getInt(SsoClientManager.KEY_REASON_CODE));
        server.signOut();
        assertSignInAgain(result(manager.getNpTicket(CLIENT, SECRET, SCOPE, redirect, SE, null, "svc", null, null,
                null, null)));
    }

    /** The server has ended the session: the error's intent opens the sign-in page. */
    private static void assertSignInAgain(Bundle error) {
        assertEquals(CommonReasonCode.VERSA_INVALID_REFRESH_TOKEN, error.getInt(SsoClientManager.KEY_REASON_CODE));
        Intent signInAgain = error.getParcelable(AccountManager.KEY_INTENT);
        assertTrue(signInAgain.getDataString().contains("/oauth/authorize?"));
    }

    @Test
    public void anAccountPageCarriesItsOptionsEncoded() throws Exception {
        get(SsoType.WEB_BROWSER);
        // The options hold reserved query characters ('?', '&', '%'), which must come back
        // unchanged from the page URI's query, and the int 18 comes back as the text "18".
        Bundle options = new Bundle();
        options.putString("returnTo", "app://done?a=1&b=50%");
        options.putInt("age", 18);
        Uri page = manager.createGrcIntent(4, options).getData();
        assertEquals("/water/account-management.action", page.getPath());
        assertEquals("app://done?a=1&b=50%", page.getQueryParameter("returnTo"));
        assertEquals("18", page.getQueryParameter("age"));
    }

    @Test
    public void installingThePreferredServiceAppInvalidatesTheBrowserClient() throws Exception {
        Signature cert = new Signature("3082010a0282010100c4");
        // Uppercase SHA-1 fingerprint, as in SsoServiceTest, for the certificate the service
        // package below is installed with.
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())) {
            sha1.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        final Set<String> fingerprints = Collections.singleton(sha1.toString());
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
        final List<SsoClientManager.SsoEventType> events = new ArrayList<SsoClientManager.SsoEventType>();
        // No service app is installed yet, so the manager falls back to WEB_BROWSER.
        manager = SsoClientManager.get(app, Arrays.asList(new SsoSpec(SsoType.SSO_SERVICE),
                new SsoSpec(SsoType.WEB_BROWSER)), (type, extras) -> events.add(type), null);
        assertEquals(SsoType.WEB_BROWSER, manager.getSsoType());

        // The package matches the attribute: the same package name, the certificate behind the
        // fingerprint, and a service under AccountConstants.SSO_SERVICE_CLASS_NAME.
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_APP;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SERVICE_APP;
        ServiceInfo service = new ServiceInfo();
        service.name = AccountConstants.SSO_SERVICE_CLASS_NAME;
        service.packageName = SERVICE_APP;
        service.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] { service };
        info.signatures = new Signature[] { cert };
        shadowOf(app.getPackageManager()).installPackage(info);
        // The broadcast announces the install, and idleFor runs the looper for a simulated second
        // so the manager handles it and reports INSTANCE_INVALIDATED.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SERVICE_APP)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Collections.singletonList(SsoClientManager.SsoEventType.INSTANCE_INVALIDATED), events);
        try {
            signIn(CLIENT);
            fail("invalidated");
        } catch (InvalidInstanceException expected) {
        }
    }

    @Test
    public void webViewSignInTokensAndTicket() throws Exception {
        get(SsoType.INAPP_WEBVIEW);
        // The WebView type follows the browser flow: the second sign-in opens no page,
        // getAccessToken refreshes to a new token, and tickets work until the server ends the
        // session.
        Bundle first = signInThroughPage(true);
        assertToken(first, "1111", "alice");
        assertToken(result(signIn(CLIENT)), "1111", "alice");
        assertNull(shadowOf(host).getNextStartedActivity());

        Bundle token = result(getAccessToken());
        assertToken(token, "1111", "alice");
        assertNotEquals(first.getString(AccountManager.KEY_AUTHTOKEN), token.getString(AccountManager.KEY_AUTHTOKEN));

        server.addService("svc");
        Bundle ticket = result(manager.getNpTicket(CLIENT, SECRET, SCOPE, redirect, SE, null, "svc", null, null,
                null, null));
        assertArrayEquals(VersaAuthServer.ticketFor("1111", "svc", manager.getDuid()),
                Base64.decode(ticket.getString(AccountManager.KEY_AUTHTOKEN), Base64.DEFAULT));
        server.signOut();
        assertSignInAgain(result(manager.getNpTicket(CLIENT, SECRET, SCOPE, redirect, SE, null, "svc", null, null,
                null, null)));
    }

    @Test
    public void webViewAnotherAccountSignOutAndCancels() throws Exception {
        get(SsoType.INAPP_WEBVIEW);
        signInThroughPage(true);
        server.setUser("2222", "bob");
        AccountManagerFuture<Bundle> future = manager.signInAsAnotherAccount(host, CLIENT, SECRET, SCOPE, redirect,
                SE, null, null, null);
        assertTrue(browse(true).contains("prompt="));
        assertToken(result(future), "2222", "bob");
        assertEquals(sha256("2222"), cachedDigest());

        AccountManagerFuture<Boolean> signOut = manager.signOut(host, CLIENT, redirect, null, null);
        assertTrue(browse(true).contains("/oauth/logout?"));
        assertTrue(result(signOut));
        assertNull(cachedDigest());

        // The user backs out of the page, then declines on it.
        future = signIn(CLIENT);
        // Finishing the WebView page without any redirect answers USER_CANCELED.
        Robolectric.buildActivity(AppWebViewActivity.class, awaitLaunch()).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonReasonCode.USER_CANCELED, result(future).getInt(SsoClientManager.KEY_REASON_CODE));
        // Declining on the page makes the future throw OperationCanceledException, as in the
        // browser flow.
        server.setUserDeclines(true);
        future = signIn(CLIENT);
        browse(true);
        try {
            result(future);
            fail("declined");
        } catch (OperationCanceledException expected) {
        }
    }
}
