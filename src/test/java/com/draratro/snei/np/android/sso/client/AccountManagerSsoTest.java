/*
 * Tests that SsoClientManager chooses account-manager sign-on when the authenticator package is
 * installed with a known signature and its authenticator is registered, and then uses the device's
 * AccountManager for sign-in, tokens and sign-out. Without the authenticator, the same spec list
 * falls back to the web browser. setUp installs the package and adds its certificate fingerprint
 * to the shared config set; tearDown disposes the manager and takes the fingerprint out again.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

import engine.ShadowCDAndroidNativeCalls;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

/** Sign-on through the account manager APK's authenticator, held by the device's AccountManager. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerSsoTest {

    /**
     * Only this certificate's SHA-1 fingerprint matters; setUp computes it and registers it as
     * known.
     */
    private static final Signature CERT = new Signature("3082010a0282010100e3");
    private static final String REDIRECT = "app.scecompcall://redirect";

    private Application app;
    private ShadowAccountManager accounts;
    private String fingerprint;
    /**
     * Held in a field so tearDown can dispose whatever get() made, even after a failed assert.
     */
    private SsoClientManager manager;

    @Before
    public void setUp() throws Exception {
        ShadowCDAndroidNativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        accounts = shadowOf(AccountManager.get(app));
        StringBuilder sha1 = new StringBuilder();
        // Each digest byte becomes two uppercase hex digits with no separators; masking with 0xFF
        // makes byte -1 print as FF, not as a sign-extended int.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(CERT.toByteArray())) {
            sha1.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        fingerprint = sha1.toString();
        // The fingerprint set is shared config that outlives the test, which is why tearDown
        // removes this entry.
        AppEnvironment.getAccountManagerConfig().getSignatureFingerprintSet().add(fingerprint);
        PackageInfo info = new PackageInfo();
        info.packageName = AccountConstants.NPAM_APK_PACKAGE_NAME;
        info.versionName = "3.1";
        info.signatures = new Signature[] { CERT };
        // The package is installed in every test, so the only difference between the two tests is
        // whether the authenticator is registered.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.dispose();
        }
        AppEnvironment.getAccountManagerConfig().getSignatureFingerprintSet().remove(fingerprint);
    }

    private SsoClientManager get() throws Exception {
        // Account manager comes first and the browser second, so the browser is used only when the
        // account-manager spec can't be met.
        manager = SsoClientManager.get(app,
                Arrays.asList(new SsoSpec(SsoType.ACCOUNT_MANAGER), new SsoSpec(SsoType.WEB_BROWSER)), null, null);
        manager.setEnv("np");
        return manager;
    }

    /**
     * Waits at most 10 seconds; getResult throws if the future hasn't finished by then.
     */
    private static <V> V await(AccountManagerFuture<V> future) throws Exception {
        return future.getResult(10, TimeUnit.SECONDS);
    }

    @Test
    public void theAuthenticatorAccountSignsInAndAnswersTokens() throws Exception {
        // Registers an authenticator for the account type under the installed package; this is
        // what makes the account-manager spec usable.
        accounts.addAuthenticator(new AuthenticatorDescription(AccountConstants.ACCOUNT_TYPE,
                AccountConstants.NPAM_APK_PACKAGE_NAME, 0, 0, 0, 0));
        Account account = new Account("user", AccountConstants.ACCOUNT_TYPE);
        accounts.addAccount(account);
        AccountManager am = AccountManager.get(app);
        // The three tokens are stored up front so that each later call can be matched to the token
        // type it reads.
        am.setAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCOUNT_DIGEST, "digest1");
        am.setAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN, "access1");
        am.setAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_NP_TICKET, "ticket1");

        assertEquals(SsoType.ACCOUNT_MANAGER, get().getSsoType());
        // Sign-in returns the stored access token under KEY_AUTHTOKEN and the account digest under
        // KEY_ACCOUNT_DIGEST.
        Bundle signedIn = await(manager.signIn(false, null, "client", "secret", "scope", REDIRECT, "se", null,
                null, null));
        assertEquals("access1", signedIn.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("digest1", signedIn.getString(SsoClientManager.KEY_ACCOUNT_DIGEST));
        assertEquals("access1", await(manager.getAccessToken("client", "secret", "scope", REDIRECT, "se", null,
                null, null)).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ticket1", await(manager.getNpTicket("client", "secret", "scope", REDIRECT, "se", null,
                "service", "4.0", "en", null, null)).getString(AccountManager.KEY_AUTHTOKEN));

        // Sign-out reports true and removes the access token from the AccountManager, so peeking
        // it now gives null.
        assertTrue(await(manager.signOut(null, "client", REDIRECT, null, null)));
        assertNull(am.peekAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN));
    }

    @Test
    public void withoutTheAuthenticatorGetFallsThroughToTheBrowser() throws Exception {
        // The package is still installed with a known certificate, but no authenticator is
        // registered; declaring the browser pair lets the second spec be chosen.
        for (Class<?> cls : Arrays.asList(SsoClientManagerTest.AppBrowserActivity.class,
                SsoClientManagerTest.AppRedirectActivity.class)) {
            ActivityInfo info = new ActivityInfo();
            info.name = cls.getName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        assertEquals(SsoType.WEB_BROWSER, get().getSsoType());
    }
}
