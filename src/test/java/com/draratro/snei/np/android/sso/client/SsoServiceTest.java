/*
 * Drives SsoClientManager against an SsoServiceHost that is installed in the Robolectric package
 * manager under the package name and certificate that SsoClientConfiguration is told to accept.
 * With the host installed, the manager picks the SSO service over the browser. setUp resets the
 * native-call shadow, installs the host and registers the SHA-1 fingerprint of the host's
 * certificate. It then builds the manager with both specs and a listener that records each event
 * and its bundle, and sets the environment to "np". tearDown disposes the manager and clears the
 * static attribute. Each test acts on the host (signing an account in, finishing its screen,
 * uninstalling) and checks the manager's answers, the call codes the host recorded and the events.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.internal.cache.CacheCleaner;

import engine.ShadowCDAndroidNativeCalls;
import ssoservice.SsoServiceHost;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-on through the other app's SSO service, with the specs CompanionUtilOAuthClient builds. */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {

    private static final String HOST = "com.ralverio.systemcompanionappsample";
    /**
     * The certificate the host is installed with; setUp hashes it into the only fingerprint the
     * client accepts.
     */
    private static final Signature CERT = new Signature("3082010a0282010100d7");
    private static final String REDIRECT = "app.scecompcall://redirect";

    private Application app;
    private SsoServiceHost host;
    private SsoClientManager manager;
    /**
     * Copy-on-write lists let the test read while the listener appends; events and eventData stay
     * index-aligned because every listener call adds to both.
     */
    private final List<SsoClientManager.SsoEventType> events = new CopyOnWriteArrayList<>();
    private final List<Bundle> eventData = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowCDAndroidNativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        // install returns the host, now registered under HOST with CERT as its signature, so the
        // tests can drive it and read its recorded calls.
        host = new SsoServiceHost(app, HOST).install(CERT);
        StringBuilder sha1 = new StringBuilder();
        // Builds uppercase hex, two digits per byte; b & 0xFF stops negative bytes from
        // sign-extending, so a byte of -41 prints D7 rather than FFFFFFD7.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(CERT.toByteArray())) {
            sha1.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        final Set<String> fingerprints = Collections.singleton(sha1.toString());
        // The attribute is static configuration that names the one package and fingerprint set the
        // client accepts as the service app, which is why tearDown sets it back to null.
        SsoClientConfiguration.setAttribute(new SsoClientAttribute() {
            @Override
            public String getPackageName() {
                return HOST;
            }

            @Override
            public Set<String> getSignatureFingerprintSet() {
                return fingerprints;
            }
        });
        // SSO_SERVICE is listed before WEB_BROWSER; with the host installed the manager picks
        // SSO_SERVICE, as the first test asserts.
        manager = SsoClientManager.get(app,
                Arrays.asList(new SsoSpec(SsoType.SSO_SERVICE), new SsoSpec(SsoType.WEB_BROWSER)),
                (type, data) -> {
                    // The data is added before the type, so once a test sees events non-empty, the
                    // matching eventData entry is already there.
                    eventData.add(data);
                    events.add(type);
                }, null);
        // "np" is also the environment key that the cache lookups in signOutClearsTheSession use.
        manager.setEnv("np");
    }

    @After
    public void tearDown() {
        manager.dispose();
        SsoClientConfiguration.setAttribute(null);
    }

    /** The calls block on the service's answers, which come through the main looper. */
    private static <V> V await(AccountManagerFuture<V> future) throws Exception {
        // Waits up to 10 seconds, draining the main looper between 5 ms sleeps so the answers
        // posted there reach the future.
        long deadline = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If the future is still not done after the wait, this short-timeout getResult fails
        // instead of hanging.
        return future.getResult(1, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Broadcasts sent before are handled before it. */
    private Bundle signIn() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Passes no activity; "client", "scope" and "se" are the same values that later cache
        // lookups and token calls use.
        return await(manager.signIn(false, null, "client", "secret", "scope", REDIRECT, "se", null, null, null));
    }

    @Test
    public void signInAnswersTokensThenThroughTheRefreshToken() throws Exception {
        // The first sign-in records call codes 4, 6 and 3 on the host; the second, with a refresh
        // token now held, records only 4 and 1 and returns a different access token for the same
        // digest.
        assertEquals(SsoType.SSO_SERVICE, manager.getSsoType());
        host.signIn("digestA");
        Bundle first = signIn();
        assertEquals("digestA", first.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertNotNull(first.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(Arrays.asList(4, 6, 3), host.calls);

        // Clearing the recorded calls leaves only the second sign-in's traffic to compare.
        host.calls.clear();
        Bundle second = signIn();
        assertEquals(Arrays.asList(4, 1), host.calls);
        assertEquals("digestA", second.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertNotEquals(first.getString(AccountManager.KEY_AUTHTOKEN), second.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void signInAsAnotherAccountGoesThroughTheServiceSignInScreen() throws Exception {
        host.signIn("digestA");
        signIn();
        host.calls.clear();
        // signInAsAnotherAccount needs a started activity from which to launch the host's sign-in
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountManagerFuture<Bundle> future = manager.signInAsAnotherAccount(activity, "client", "secret",
                "scope", REDIRECT, "se", null, null, null);
        Intent screen = null;
        long deadline = System.currentTimeMillis() + 10000;
        // The screen starts asynchronously, so the loop idles the looper until the activity's
        // shadow records a started intent or 10 s pass.
        while (screen == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            screen = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SsoServiceHost.ACTION_SIGN_IN, screen.getAction());
        // Finishing the screen with digestB is what the future then answers, with only calls 2 and
        // 3 recorded.
        host.finishSignIn(screen, "digestB");
        Bundle result = await(future);
        assertEquals("digestB", result.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertEquals(Arrays.asList(2, 3), host.calls);
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        host.signIn("digestA");
        signIn();
        // Reads the client's cache for the SSO_SERVICE type, keyed by env, account digest, client,
        // scope and service entity.
        CacheCleaner cache = new CacheCleaner(app, SsoType.SSO_SERVICE);
        assertNotNull(cache.getRefreshToken("np", "digestA", "client", "scope", "se"));
        assertTrue(await(manager.signOut(null, "client", REDIRECT, null, null)));
        // Sign-out's last recorded host call is code 5, and afterwards the cached refresh token is
        // gone.
        assertEquals(5, (int) host.calls.get(host.calls.size() - 1));
        assertNull(cache.getRefreshToken("np", "digestA", "client", "scope", "se"));
        // With no session left, getAccessToken has to end in IllegalStateException.
        try {
            await(manager.getAccessToken("client", "secret", "scope", REDIRECT, "se", null, null, null));
            fail("signed out");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void getAccessTokenAnswersAToken() throws Exception {
        host.signIn("digestA");
        signIn();
        host.calls.clear();
        Bundle token = await(manager.getAccessToken("client", "secret", "scope", REDIRECT, "se", null, null, null));
        assertNotNull(token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("digestA", token.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertEquals(Arrays.asList(1), host.calls);
    }

    @Test
    public void anotherAccountInTheServiceSignsTheClientOut() throws Exception {
        host.signIn("digestA");
        signIn();
        // Signing a different account into the host makes the client report ACCOUNT_SIGNED_OUT
        // carrying the old digest; the loop idles until the first event arrives or 10 s pass.
        host.signIn("digestB");
        long deadline = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(SsoClientManager.SsoEventType.ACCOUNT_SIGNED_OUT), events);
        assertEquals("digestA", eventData.get(0).getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
    }

    @Test
    public void theServiceAppGoingAwayInvalidatesTheClient() throws Exception {
        // Uninstalling the host yields exactly one INSTANCE_INVALIDATED event once the looper
        // runs; after that, signIn throws InvalidInstanceException and setEnv returns false.
        host.uninstall();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SsoClientManager.SsoEventType.INSTANCE_INVALIDATED), events);
        try {
            signIn();
            fail("invalidated");
        } catch (InvalidInstanceException expected) {
        }
        assertFalse(manager.setEnv("dev"));
    }
}
