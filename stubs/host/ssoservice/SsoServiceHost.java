/*
 * Stand-in for the SSO service of the other app on the device that holds the user's PSN sign-in
 * (the app SsoClientAttribute names), which can't be had here. It implements the project's
 * ISsoService: invoke answers at once with a request id ("M8j") and later, from its own thread,
 * through the caller's ISsoServiceResponse. It holds one signed-in account (its digest), the auth
 * codes and refresh tokens it issued, and does the work of each API id of SsoServiceConstants.
 * Who is signed in is set by its caller (signIn / signOut, as the user would in that app), which
 * also answers its sign-in screen (finishSignIn). install() registers it under Robolectric as
 * that package's service, as the device would hold it. It signs nobody in with a server.
 */
package ssoservice;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.SsoServiceConstants;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SsoServiceHost extends ISsoService.Stub {

    /** The action of the intent that opens its sign-in screen. */
    public static final String ACTION_SIGN_IN = "ssoservice.action.SIGN_IN";

    private final Application app;
    private final String packageName;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SsoServiceHost");
        thread.setDaemon(true);
        return thread;
    });
    private int lastRequestId = 0;
    private final Set<Integer> cancelled = new HashSet<Integer>();
    private String digest = null;
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    /** The API ids it was asked, in order. */
    public final List<Integer> calls = new ArrayList<Integer>();

    public SsoServiceHost(Application app, String packageName) {
        this.app = app;
        this.packageName = packageName;
    }

    /** Installs the app, signed with cert, and answers binds to its service with this binder. */
    public SsoServiceHost install(Signature cert) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.enabled = true;
        ServiceInfo service = new ServiceInfo();
        service.name = AccountConstants.SSO_SERVICE_CLASS_NAME;
        service.packageName = packageName;
        service.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = appInfo;
        info.services = new ServiceInfo[] { service };
        info.signatures = new Signature[] { cert };
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(packageName, AccountConstants.SSO_SERVICE_CLASS_NAME), this);
        return this;
    }

    /** The app is removed: the device says so to every app. */
    public void uninstall() {
        shadowOf(app.getPackageManager()).removePackage(packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }

    /** The user signs in to the app with the account of this digest. */
    public synchronized void signIn(String accountDigest) {
        String action = (digest == null) ? AccountConstants.SSO_SERVICE_ACCOUNT_ADDED_ACTION
                : AccountConstants.SSO_SERVICE_ACCOUNT_CHANGED_ACTION;
        digest = accountDigest;
        broadcast(action);
    }

    /** The user signs out of the app: what it issued is no longer good. */
    public synchronized void signOut() {
        digest = null;
        codes.clear();
        refreshTokens.clear();
        broadcast(AccountConstants.SSO_SERVICE_ACCOUNT_REMOVED_ACTION);
    }

    public synchronized String getDigest() {
        return digest;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(AccountConstants.KEY_ACCOUNT_DIGEST, digest);
        app.sendBroadcast(intent, AccountConstants.SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION);
    }

    /**
     * Its sign-in screen (the intent a caller started) ends with the user signed in as the
     * account of this digest: the screen answers the caller with an auth code.
     */
    public void finishSignIn(Intent screen, String accountDigest) {
        SsoServiceResponse response = screen.getParcelableExtra(AccountConstants.KEY_SSO_SERVICE_RESPONSE);
        Bundle result = new Bundle();
        synchronized (this) {
            digest = accountDigest;
            result.putString(AccountConstants.KEY_SSO_SERVICE_AUTH_CODE, issue(codes, "code-"));
        }
        response.onResult(null, result);
    }

    @Override
    public synchronized Bundle invoke(final Bundle request) {
        final int id = ++lastRequestId;
        final SsoServiceResponse response = request.getParcelable(AccountConstants.KEY_SSO_SERVICE_RESPONSE);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = answer(request);
                synchronized (SsoServiceHost.this) {
                    if (cancelled.remove(id)) {
                        return;
                    }
                }
                response.onResult(null, result);
            }
        });
        Bundle accepted = new Bundle();
        accepted.putInt(AccountConstants.KEY_SSO_SERVICE_REQUEST_ID, id);
        return accepted;
    }

    @Override
    public synchronized boolean cancel(Bundle request) {
        return cancelled.add(request.getInt(AccountConstants.KEY_SSO_SERVICE_REQUEST_ID));
    }

    private synchronized Bundle answer(Bundle request) {
        int api = request.getInt(AccountConstants.KEY_SSO_SERVICE_API_ID);
        calls.add(api);
        Bundle result = new Bundle();
        if (api == SsoServiceConstants.API_ID_GET_ACCOUNT_DIGEST) {
            result.putString(AccountManager.KEY_AUTHTOKEN, (digest == null) ? "" : digest);
            return result;
        }
        if (request.getString(AccountConstants.KEY_CLIENT_ID) == null
                || request.getString(AccountConstants.KEY_REDIRECT_URI) == null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "client id and redirect uri are needed");
            return result;
        }
        switch (api) {
        case SsoServiceConstants.API_ID_SIGNOUT:
            // The caller's tokens end; the app's own sign-in stays.
            refreshTokens.values().removeAll(Collections.singleton(digest));
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return result;

        case SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_TOKEN:
            // Signing in anew, maybe as someone else, takes the user to its sign-in screen.
            result.putParcelable(AccountManager.KEY_INTENT, signInScreen());
            return result;

        case SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_COOKIE:
            if (digest == null) {
                return needsSignIn(CommonReasonCode.VERSA_ACCOUNT_NOT_FOUND);
            }
            result.putString(AccountConstants.KEY_SSO_SERVICE_AUTH_CODE, issue(codes, "code-"));
            return result;

        case SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_CODE:
            String code = request.getString(AccountConstants.KEY_SSO_SERVICE_AUTH_CODE);
            if (digest == null || !digest.equals(codes.remove(code))) {
                return needsSignIn(CommonReasonCode.VERSA_INVALID_TOKEN);
            }
            return tokens(issue(refreshTokens, "refresh-"));

        case SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_REFRESH_TOKEN:
            String refreshToken = request.getString(AccountConstants.KEY_REFRESH_TOKEN);
            if (digest == null || !digest.equals(refreshTokens.get(refreshToken))
                    || !digest.equals(request.getString(AccountConstants.KEY_ACCOUNT_DIGEST))) {
                return needsSignIn(CommonReasonCode.VERSA_INVALID_REFRESH_TOKEN);
            }
            return tokens(refreshToken);

        default:
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "api " + api);
            return result;
        }
    }

    private String issue(Map<String, String> issued, String prefix) {
        String value = prefix + UUID.randomUUID();
        issued.put(value, digest);
        return value;
    }

    private Bundle tokens(String refreshToken) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, digest);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountConstants.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, "access-" + UUID.randomUUID());
        result.putLong(AccountConstants.KEY_EXPIRES, System.currentTimeMillis() + 3600 * 1000L);
        result.putString(AccountConstants.KEY_TOKEN_TYPE, "bearer");
        result.putString(AccountConstants.KEY_ACCOUNT_DIGEST, digest);
        result.putString(AccountConstants.KEY_REFRESH_TOKEN, refreshToken);
        return result;
    }

    private Bundle needsSignIn(int reasonCode) {
        Bundle result = new Bundle();
        result.putInt(AccountConstants.KEY_REASON_CODE, reasonCode);
        result.putParcelable(AccountManager.KEY_INTENT, signInScreen());
        return result;
    }

    private Intent signInScreen() {
        return new Intent(ACTION_SIGN_IN).setPackage(packageName);
    }
}
